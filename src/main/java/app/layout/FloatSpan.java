package app.layout;

public class FloatSpan extends LayoutBox {

    public FloatSpan(float left, float top, float bottom) {
        this(left, top, bottom, null);
    }

    /**
     * The three lengths are kept as children in the order left, top, bottom.
     */
    public FloatSpan(float left, float top, float bottom, LayoutParams params) {
        super(new LengthValue(left));
        add(new LengthValue(top));
        add(new LengthValue(bottom));
    }
}
