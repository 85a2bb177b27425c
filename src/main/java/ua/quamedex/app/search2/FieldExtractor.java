package ua.quamedex.app.search2;

import java.util.function.ToDoubleFunction;

// Селектор числового поля CacheEntry2; все варианты возвращают одно и то же поле.
public final class FieldExtractor implements ToDoubleFunction {
    public final int kind;
    public FieldExtractor(int kind) { this.kind = kind; }

    @Override
    public final double applyAsDouble(Object o) {
        // Throws ClassCastException for anything other than a CacheEntry2.
        CacheEntry2 v = (CacheEntry2) o;
        // kind is never validated. Any unlisted value, including a negative one, takes the default
        // branch.
        switch (kind) {
            case 0: return v.value;
            case 1: return v.value;
            case 2: return v.value;
            default:       return v.value;
        }
    }
}
