/*
 * A Robolectric shadow for PdfDocument. Its native calls return constant handles or do nothing.
 * finishPage copies the text that the page canvas recorded, and the page size, into two lists
 * indexed by page. nativeWriteTo later turns those lists into a PDF that places each string at its
 * canvas position. Pages appear in the file in the order they were finished.
 */
package de.elmetix.healthcoach.testing;

import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Stand-in for the native PDF writer Android's PdfDocument uses, which the JVM host lacks: it keeps the text
 * drawn on each page (as Robolectric's legacy canvas records it) and writes it out as a plain PDF 1.4 file
 * with one text line per drawn string, so a test can open the file the app wrote.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument realDocument;
    /**
     * The two lists are parallel with one entry per finished page: pageSizes holds {width, height}
     * and pageTexts holds the drawn strings in drawing order.
     */
    private final List<int[]> pageSizes = new ArrayList<>();
    private final List<List<ShadowLegacyCanvas.TextHistoryEvent>> pageTexts = new ArrayList<>();

    @Implementation
    protected long nativeCreateDocument() {
        // This shadow never reads the handle, since all its state lives in its fields.
        return 1;
    }

    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        return 1;
    }

    @Implementation
    protected void nativeFinishPage(long document) {
    }

    @Implementation
    protected void nativeClose(long document) {
    }

    @Implementation
    public void finishPage(PdfDocument.Page page) {
        // The cast holds only in Robolectric's legacy graphics mode, where canvases are shadowed
        // by ShadowLegacyCanvas; in native graphics mode it throws ClassCastException.
        ShadowLegacyCanvas canvas = (ShadowLegacyCanvas) shadowOf(page.getCanvas());
        List<ShadowLegacyCanvas.TextHistoryEvent> texts = new ArrayList<>();
        // Only text and its x and y are kept, so lines, shapes and bitmaps drawn on the page never
        // reach the file.
        for (int i = 0; i < canvas.getTextHistoryCount(); i++) texts.add(canvas.getDrawnTextEvent(i));
        pageTexts.add(texts);
        pageSizes.add(new int[]{page.getInfo().getPageWidth(), page.getInfo().getPageHeight()});
        // What the real finishPage does, without releasing the page canvas the host never allocated.
        PdfDocumentReflector document = reflector(PdfDocumentReflector.class, realDocument);
        // Adding the PageInfo to mPages is what lets getPages see the page. Clearing mCurrentPage
        // lets the next startPage open a new page instead of reporting the previous one as
        // unfinished.
        document.getPages().add(page.getInfo());
        document.setCurrentPage(null);
        // Once mCanvas is cleared, page.getCanvas() returns null afterwards, as it does after the
        // platform's own finishPage.
        reflector(PageReflector.class, page).setCanvas(null);
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws java.io.IOException {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        int pages = pageTexts.size();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < pages; p++) kids.append(4 + 2 * p).append(" 0 R ");
        // Each offset is a char count taken just before an object is written. It equals the byte
        // position only while every char encodes to exactly one ISO-8859-1 byte.
        offsets.add(pdf.length());
        pdf.append("1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n");
        offsets.add(pdf.length());
        pdf.append("2 0 obj << /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages).append(" >> endobj\n");
        offsets.add(pdf.length());
        pdf.append("3 0 obj << /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >> endobj\n");
        for (int p = 0; p < pages; p++) {
            int height = pageSizes.get(p)[1];
            StringBuilder content = new StringBuilder();
            for (ShadowLegacyCanvas.TextHistoryEvent text : pageTexts.get(p)) {
                // Canvas y grows downward and PDF y grows upward, so y becomes height - y; on an
                // 842-high page, text at y 100 lands at 742. Every string is set in 8 pt
                // Helvetica, whatever size the app drew it at. Backslashes are escaped first, so
                // the backslashes added for parentheses are not doubled.
                content.append("BT /F1 8 Tf ").append(text.x).append(' ').append(height - text.y).append(" Td (")
                        .append(text.text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj ET\n");
            }
            offsets.add(pdf.length());
            pdf.append(4 + 2 * p).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(pageSizes.get(p)[0])
                    .append(' ').append(height).append("] /Resources << /Font << /F1 3 0 R >> >> /Contents ")
                    .append(5 + 2 * p).append(" 0 R >> endobj\n");
            offsets.add(pdf.length());
            // /Length counts ISO-8859-1 bytes, which matches how the file is finally written.
            pdf.append(5 + 2 * p).append(" 0 obj << /Length ").append(content.toString().getBytes(StandardCharsets.ISO_8859_1).length)
                    .append(" >> stream\n").append(content).append("endstream endobj\n");
        }
        // startxref must give the position of the xref keyword, which is taken here.
        int xref = pdf.length();
        // Entry 0 is the free-list head PDF requires, and each entry is exactly 20 bytes. With one
        // page, offsets has 5 entries, so the table and /Size both give 6.
        pdf.append("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer << /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.write(pdf.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    @ForType(PdfDocument.class)
    interface PdfDocumentReflector {
        /**
         * These accessors reach PdfDocument's private fields by name, so they fail if the Android
         * version under test names the fields differently.
         */
        @Accessor("mPages")
        List<PdfDocument.PageInfo> getPages();

        @Accessor("mCurrentPage")
        void setCurrentPage(PdfDocument.Page page);
    }

    @ForType(PdfDocument.Page.class)
    interface PageReflector {
        @Accessor("mCanvas")
        void setCanvas(android.graphics.Canvas canvas);
    }
}
