package ua.quamedex.app.search2;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import ua.quamedex.app.MainActivity;

/**
 * Puts one loaded poster in place, from a background task. Mode 0 shows a result card's poster, and
 * any other mode an AI card's. All arguments are captured at construction so the task needs no further
 * state.
 */
public final class ThumbnailLoader implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final int position;
    public final Uri uri;
    public final ImageView img;
    public final Bitmap bitmap;
    public final View view;

    public ThumbnailLoader(MainActivity mainActivity, int position, Uri uri, ImageView imageView, Bitmap bitmap, View view, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
        this.position = position;
        this.uri = uri;
        this.img = imageView;
        this.bitmap = bitmap;
        this.view = view;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                MainActivity.showResultPoster(this.activity, this.position, this.uri, this.img, this.bitmap, this.view);
                break;
            }
            default: {
                MainActivity.showAiPoster(this.activity, this.position, this.uri, this.img, this.bitmap, this.view);
                break;
            }
        }
    }
}
