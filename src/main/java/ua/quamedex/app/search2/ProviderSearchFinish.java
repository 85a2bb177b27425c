package ua.quamedex.app.search2;

import ua.quamedex.app.MainActivity;

/** Kind 2: an AI advisor card's TMDB enrichment is done (AiAdvisorCallback 0); on the main thread the card shows again. */
public final class ProviderSearchFinish implements Runnable {
    public final AiAdvisorCallback owner;
    public final int generation;
    public final String cacheKey;
    public final String query;
    public final String anchor;
    public final int kind;

    public ProviderSearchFinish(AiAdvisorCallback owner, int generation, String cacheKey, String query, String anchor, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.cacheKey = cacheKey;
        this.query = query;
        this.anchor = anchor;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity.showAdvisorCard(owner.activity, generation, cacheKey, query, anchor);
    }
}
