/*
 * Builds a PDF structure tree root dictionary whose body reference is reserved at construction.
 * layoutChildren writes each stored child array to the writer body and gathers their references in
 * a number tree keyed by child index. It links that tree as the ParentTree and then writes the
 * root itself at the reserved reference, so it belongs after all children are stored.
 */
package app.layout;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfIndirectReference;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfNumberTree;
import com.lowagie.text.pdf.PdfObject;
import com.lowagie.text.pdf.PdfWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ChildLayoutPass extends PdfDictionary {
    private Map childrenByIndex = new HashMap();
    private PdfWriter owner;
    private PdfIndirectReference context;
    ChildLayoutPass(PdfWriter owner) {
        super(PdfName.STRUCTTREEROOT);

        this.owner = owner;
        // Reserving the reference now lets other objects point at the root before its contents are
        // written.
        PdfIndirectReference context = owner.getPdfIndirectReference();
        this.context = context;
    }

    private void applyContext(PdfDictionary node, PdfIndirectReference context) throws IOException {
        PdfObject value = node.get(PdfName.K);
        if(value != null && value.isArray()) {
            PdfArray fr = (PdfArray) value;
            if(!((PdfObject) fr.getElements().get(0)).isNull()) {
                List children = fr.getElements();
                if(children.size() > 0) {
                    java.util.Objects.requireNonNull(children.get(0));
                    throw null;
                }
            }
        }
        if(context != null)
            owner.addToBody(node, context);
    }
    void layoutChildren() throws IOException {
        // store every child box and collect its reference by index
        Map map = new HashMap();
        Iterator<Integer> iterator = childrenByIndex.keySet().iterator();
        while(iterator.hasNext()) {
            Integer i = iterator.next();
            PdfArray box1 = (PdfArray) childrenByIndex.get(i);
            // Each array becomes its own body object and only its reference goes into the number
            // tree, so index 3 maps to that array's indirect reference.
            map.put(i, this.owner.addToBody(box1).getIndirectReference());
        }
        PdfDictionary resolvedChild = PdfNumberTree.writeTree(map, this.owner);
        //add resolved child
        if(resolvedChild != null) {
            put(PdfName.PARENTTREE, owner.addToBody(resolvedChild).getIndirectReference());
        }

        applyContext(this, context);
    }
    public PdfIndirectReference getContext() {
        return context;
    }
}
