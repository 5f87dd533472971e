package platform;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.html.simpleparser.HTMLWorker;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.List;

/**
 * Stand-in for the remote HTML-to-PDF service that app.support.PdfConverter posts to
 * (APIDOMAIN + "/prod/htmltopdf"), which can't be had here. It renders the posted HTML into a PDF
 * with OpenPDF and answers the way PdfConverter reads it.
 *
 * Request:  {"body":"{\"htmlContent\":\"<html>\"}"}  (the inner object as a JSON string)
 * Answer:   {"body":"{\"base64PDF\":\"37,80,68,70,...\"}"}  (the PDF's bytes as decimal numbers)
 */
public final class HtmlToPdfService {
    public static final String PATH = "/prod/htmltopdf";

    private HtmlToPdfService() {
    }

    /** The answer to one posted request body. */
    public static String answer(String request) throws Exception {
        String html = stringValue(stringValue(request, "body"), "htmlContent");
        byte[] pdf = render(html);
        StringBuilder numbers = new StringBuilder();
        for (int i = 0; i < pdf.length; i++) {
            if (i > 0) numbers.append(',');
            numbers.append(pdf[i] & 0xff);
        }
        String inner = "{\"base64PDF\":\"" + numbers + "\"}";
        return "{\"body\":\"" + inner.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    static byte[] render(String html) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        List<Element> elements = HTMLWorker.parseToList(new StringReader(html), null);
        for (Element element : elements) document.add(element);
        document.close();
        return out.toByteArray();
    }

    /** The string value of a top-level key of a JSON object, unescaped. */
    static String stringValue(String json, String key) {
        int at = json.indexOf("\"" + key + "\"");
        if (at < 0) throw new IllegalArgumentException("no " + key);
        int i = json.indexOf('"', json.indexOf(':', at + key.length() + 2)) + 1;
        StringBuilder value = new StringBuilder();
        for (char c; (c = json.charAt(i)) != '"'; i++) {
            if (c != '\\') {
                value.append(c);
                continue;
            }
            char e = json.charAt(++i);
            switch (e) {
                case 'b': value.append('\b'); break;
                case 'f': value.append('\f'); break;
                case 'n': value.append('\n'); break;
                case 'r': value.append('\r'); break;
                case 't': value.append('\t'); break;
                case 'u': value.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16)); i += 4; break;
                default: value.append(e);
            }
        }
        return value.toString();
    }
}
