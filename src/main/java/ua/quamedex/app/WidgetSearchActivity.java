/*
 * Shows a small centred dialog-like screen where the user types a query from the widget and
 * submits it as a normal search or with the AI flag. onCreate builds the layout in code, restores
 * any saved draft and forces the keyboard open. The editor's search action and the two buttons all
 * end in submitQuery. submitQuery forwards a non-empty trimmed query to MainActivity and closes
 * this screen. The draft text survives recreation through the "draft" key.
 */
package ua.quamedex.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import ua.quamedex.app.internal.AppAccess;
import ua.quamedex.app.internal.EditorActionHandler;
import ua.quamedex.app.internal.WidgetSubmitListener;

public final class WidgetSearchActivity extends Activity {
    public EditText queryInput;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When blocked, the activity finishes before the layout exists, so queryInput stays null.
        // This is why onSaveInstanceState checks it.
        if (AppAccess.blocksWidgetSearch(this)) { finish(); return; }
        float density = getResources().getDisplayMetrics().density;
        // Sizes are in dp scaled by density. For example, at density 2.0, 16dp gives 32 pixels.
        int pad = Math.round(16f * density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFF10232B);
        queryInput = new EditText(this);
        queryInput.setTextColor(0xFFFFFFFF);
        queryInput.setHintTextColor(0xFFB5C7CE);
        queryInput.setHint(R.string.widget_query);
        queryInput.setSingleLine(true);
        queryInput.setTextSize(18f);
        queryInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // A restored draft replaces the empty field. A missing key falls back to "".
        if (savedInstanceState != null) queryInput.setText(savedInstanceState.getString("draft", ""));
        queryInput.setOnEditorActionListener(new EditorActionHandler(this, 1));
        root.addView(queryInput, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.round(56f * density)));
        LinearLayout actions = new LinearLayout(this);
        // Two buttons are made. false gives the search button and true gives the button labelled
        // as voice, which submits with the AI flag. Width 0 with weight 1 splits the row evenly
        // between them.
        for (boolean ai : new boolean[]{false, true}) {
            Button button = new Button(this);
            button.setText(ai ? R.string.widget_voice : R.string.widget_search);
            button.setTextSize(14f);
            button.setAllCaps(false);
            button.setOnClickListener(new WidgetSubmitListener(this, ai));
            actions.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        }
        root.addView(actions);
        setContentView(root);
        // The window is the screen width minus both paddings, capped at 560dp. For example, at
        // density 2.0 on a 1080-pixel screen: 1080 − 64 = 1016, which is below 1120, so the width
        // is 1016.
        int width = Math.min(getResources().getDisplayMetrics().widthPixels - pad * 2, Math.round(560f * density));
        getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        getWindow().setGravity(Gravity.CENTER);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        queryInput.requestFocus();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) { if (queryInput != null) outState.putString("draft", queryInput.getText().toString()); super.onSaveInstanceState(outState); }
    public void submitQuery(boolean ai) {
        String query = queryInput.getText().toString().trim();
        // A blank or whitespace-only query sends nothing and keeps the screen open with focus back
        // on the field.
        if (query.isEmpty()) { queryInput.requestFocus(); return; }
        startActivity(new Intent(this, MainActivity.class).setAction("ua.quamedex.app.WIDGET_SUBMIT").putExtra("query", query).putExtra("ua.quamedex.app.WIDGET_AI", ai));
        finish();
    }
}
