/*
 * Immutable value type for a product, holding a SKU string, an integer SKU type and a long
 * duration, created through the AutoValue-generated builder.
 */
package model;

import com.google.auto.value.AutoValue;

@AutoValue
public abstract class ProductInfo {

    public abstract int skuType();

    public abstract String sku();

    public abstract long duration();

    @AutoValue.Builder
    public abstract static class Builder {

        public abstract Builder setSkuType(int skuType);

        public abstract Builder setSku(String sku);

        public abstract Builder setDuration(long duration);

        public abstract ProductInfo build();
    }
}
