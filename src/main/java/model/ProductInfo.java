package model;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ProductInfo {

    public abstract int skuType();

    public abstract String sku();

    public abstract long duration();

    @AutoValue.Builder
    public abstract static class Builder {
    }
}
