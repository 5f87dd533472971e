package app.layout;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChildLayoutPass extends LayoutNode {
    private Map childrenByIndex = new HashMap();
    private LayoutOwner owner;
    private LayoutContext context;
    ChildLayoutPass(LayoutOwner owner) {
        super(LayoutKey.PASS);

        this.owner = owner;
        // The context is read from the owner once, here; getContext keeps returning this value
        // even if the owner's context changes later.
        LayoutContext context = owner.getContext();
        this.context = context;
    }

    private void applyContext(LayoutNode node, LayoutContext context) {
        LayoutValue value = node.getValue(LayoutKey.CONTENT);
        if(value != null && value.isBox()) {
            LayoutBox fr = (LayoutBox) value;
            if(!((LayoutValue) fr.getChildren().get(0)).isNull()) {
                List children = fr.getChildren();
                if(children.size() > 0) {
                    android.support.v4.media.a_2.a(children.get(0));
                    throw null;
                }
            }
        }
        // With a null context the node is not registered with the owner.
        if(context != null)
            owner.register(node, context);
    }
    /**
     * Every child box is stored first, so the resolver gets stored references keyed by child
     * index, not the boxes themselves.
     */
    void layoutChildren() {
        // store every child box and collect its reference by index
        Map map = new HashMap();
        Iterator<Integer> iterator = childrenByIndex.keySet().iterator();
        while(iterator.hasNext()) {
            Integer i = iterator.next();
            LayoutBox box1 = (LayoutBox) childrenByIndex.get(i);
            map.put(i, this.owner.store(box1).getReference());
        }
        // A null result means no RESOLVED_CHILD entry is written.
        LayoutNode resolvedChild = LayoutResolver.resolve(map, this.owner);
        //add resolved child
        if(resolvedChild != null) {
            put(LayoutKey.RESOLVED_CHILD, owner.store(resolvedChild).getReference());
        }

        // Context is applied last, after RESOLVED_CHILD has been put.
        applyContext(this, context);
    }
    public LayoutContext getContext() {
        return context;
    }
}
