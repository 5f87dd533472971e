/*
 * Base for layout boxes holding a style, box, position and mode. Children are created as indexed
 * layouts tied to this box, and the context comes from the owner on first request.
 */
package app.layout;

import app.geom.Vec2;

public abstract class AbstractLayoutBox extends LayoutElement {
    protected LayoutContext context;
    protected LayoutStyle style;
    protected LayoutBox box;
    protected Vec2 position = new Vec2(0.0F, 0.0F);
    protected int mode = 1;

    protected AbstractLayoutBox() {
        super(null);
    }

    public Vec2 getPosition() {
        return position;
    }

    LayoutChild createChild(int index) {
        return new ChildLayout(this, index);
    }
    public LayoutConfig getLayoutConfig() {
        return null;
    }
    /**
     * The owner is asked only while context is null, so a context that is already set is never
     * replaced.
     */
    public LayoutContext getContext() {
        if(context == null)
            context = owner.getContext();
        return context;
    }

    public LayoutDecoration getDecoration() {
        return null;
    }
    LayoutBox getBox() {
        return box;
    }
    LayoutValue getStyleValue() {
        return getStyle().toValue();
    }
    public int getMode() {
        return mode;
    }
    @Override
    LayoutStyle getStyle() {
        return style;
    }
}
