/*
 * PDF array of three numbers in the order left, top, bottom: the superclass call adds the first
 * and two appends add the rest.
 */
package app.layout;

import com.lowagie.text.pdf.PdfArray;
import com.lowagie.text.pdf.PdfDashPattern;
import com.lowagie.text.pdf.PdfNumber;

public class FloatSpan extends PdfArray {

    public FloatSpan(float left, float top, float bottom) {
        this(left, top, bottom, null);
    }

    public FloatSpan(float left, float top, float bottom, PdfDashPattern params) {
        super(new PdfNumber(left));
        add(new PdfNumber(top));
        add(new PdfNumber(bottom));
    }
}
