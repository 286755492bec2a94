/*
 * Immutable pair of long bounds created through a mutable Builder. The builder's setters return
 * the builder for chaining, and build() copies its current values into a new LongRange. Nothing
 * relates lower to upper, so any pair is accepted, including one where lower is greater than
 * upper.
 */
package unnamed;

public final class LongRange
{
    /**
     * Built from a builder with no setters called, so both bounds are 0.
     */
    private static final LongRange EMPTY = new Builder().build();

    private final long lower;
    private final long upper;

    LongRange(long lower, long upper)
    {
        this.lower = lower;
        this.upper = upper;
    }

    /**
     * Create a new {@link LongRange.Builder}
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public long getUpper()
    {
        return upper;
    }

    public long getLower()
    {
        return lower;
    }

    /**
     * Builder for LongRange instances.
     */
    public static final class Builder
    {
        private long lower = 0L;
        private long upper = 0L;

        Builder()
        {
        }

        /**
         * Create a new {@link LongRange} instance from this builder.
         */
        public LongRange build()
        {
            return new LongRange(lower, upper);
        }

        public Builder setUpper(long upper)
        {
            this.upper = upper;
            return this;
        }

        public Builder setLower(long lower)
        {
            this.lower = lower;
            return this;
        }
    }
}
