/*
 * Builds a multi-page PDF by drawing text, headers and bordered tables onto page canvases of the
 * PdfDocument held in the document field, then writes it to a file. A caller first calls
 * createPdfPage, which picks or creates the output file, fixes the page size and starts the first
 * page. addParagraph, addEmptyLine and createTable then draw at a shared cursor
 * (currentPageXCoordinate, currentPageYCoordinate), starting new pages through createPage when
 * content would pass the bottom limit. finishAllPageWork finishes the last page, writes the
 * document and closes it. Each page start resets the cursor to the margins and may draw a header,
 * while text size and line height are static, so every instance and every table cell built later
 * shares them.
 */
package com.cydezo.common.utility.extendedControls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFDocument extends PdfDocument {
    private final String TAG = "PDFDocument";
    private final Logger log = LoggerFactory.getLogger(PDFDocument.class);

    /**
     * Left and top margins; each new page resets the cursor to them, and marginY also sets the
     * bottom limit used by checkAndNewPage.
     */
    float marginX = 0,marginY = 0;
    /**
     * Page, counted from 1, that gets the header; -1 means every page, and the default 0 matches
     * no page because createPage compares it with currentPageIndex + 1.
     */
    private int pageNoForHeader = 0;
    private String headerAppName = "", headerText = "";

    /**
     * Right edge x of the table: horizontal lines run to it, and column widths add up to
     * tableWidth - marginX, so columns starting at marginX end their last line on it.
     */
    private float tableWidth = 0;
    /**
     * Fill colour behind every row; 0 means no fill, and then rows after the first draw no
     * separate top line.
     */
    private int tableColor =0;
    /**
     * Padding in pixels between cell content and each cell edge.
     */
    private int marginCell = 4;
    /**
     * Running bottom y of the table rows placed so far on the current page, while
     * currentPageYCoordinate stays at that page's table top until addTableContent moves it.
     */
    private float YPoint = 0;
    private Paint paintForTableBorder;
    private final Context activityContext;
    /**
     * A4 in PostScript points (1/72 inch), with the 36-point margins of the two-argument PDFRect
     * constructor.
     */
    public static final PDFRect PDF_A4 = new PDFRect(595,842);
    /**
     * Set Height of line in page as pixel
     *
     * @param lineHeight height of line
     */
    public void setLineHeight(int lineHeight) {
        // lineHeight is static, so this changes spacing for every instance; it defaults to 0,
        // which makes addEmptyLine move nothing.
        this.lineHeight = lineHeight;
    }

    /**
     * Set Text Size of paragraph
     *
     * @param paragraphTextSize Text Size of paragraph
     */
    public void setParagraphTextSize(int paragraphTextSize) {
        // Also static; PDFTableColumn constructors without a size copy it when built, so set it
        // before creating those cells.
        this.paragraphTextSize = paragraphTextSize;
    }

    /**
     * Set Font Type to default font style
     *
     * @param typefaceParagraphTextNormal Font Type to default font style
     */
    public void setTypefaceParagraphTextNormal(Typeface typefaceParagraphTextNormal) {
        this.typefaceParagraphTextNormal = typefaceParagraphTextNormal;
    }

    public Typeface getTypefaceParagraphTextNormal() {
        return typefaceParagraphTextNormal;
    }

    /**
     * Set Font Type to bold font style
     *
     * @param typefaceParagraphTextBold Font Type to bold font style
     */
    public void setTypefaceParagraphTextBold(Typeface typefaceParagraphTextBold) {
        this.typefaceParagraphTextBold = typefaceParagraphTextBold;
    }


    public Typeface getTypefaceParagraphTextBold() {
        return typefaceParagraphTextBold;
    }

    /**
     * Custom constructor of the PDFDocument class
     *
     * Set font style normal for paragraph text
     * Set font style bold for paragraph headings
     *
     * */
    public PDFDocument(Activity activity, String pdfFilePath,Typeface typefaceParagraphTextNormal, Typeface typefaceParagraphTextBold) {
        // Null typefaces are allowed, and Paint then uses its default font.
        setTypefaceParagraphTextNormal(typefaceParagraphTextNormal);
        setTypefaceParagraphTextBold(typefaceParagraphTextBold);
        // The cursor starts at 0,0; createPage later moves it to the margins.
        currentPageXCoordinate = 0;
        currentPageYCoordinate = 0;
        pageInfos = new ArrayList<>();
        pages = new ArrayList<>();
        // Every page is started, finished and written on this inner PdfDocument, not on this
        // object itself.
        document = new PdfDocument();
        // Stays empty until createPdfPage sets the page size; header drawing and createTable read
        // its width.
        pdfPage = new Rect();
        this.activityContext = activity;
    }

    /**
     * Custom constructor of the PDFDocument class
     *
     * set Default font style for Normal and Bold Text
     *
     * */
    public PDFDocument(Activity activity, String pdfFilePath){
        this(activity,pdfFilePath, null, null);
    }

    /**
     * Generate the PDF File with required page height and width
     */

    public void createPdfPage(int pageWidth,int pageHeight){
        /*Here you specify the page size of PDF file that you want create*/
        createPdfPage(pageWidth,pageHeight,1,  "HealthCoachApp_DataExport.pdf");
    }

    /**
     * Generate the PDF File with required page height, width and file name
     */

    public void createPdfPage(int pageWidth,int pageHeight , int startingPageNumber, String fileName) {
        // With no file given, one is generated under fileName in the external cache directory of
        // the constructor's activity.
        createPdfPage( pageWidth,pageHeight, startingPageNumber ,null,fileName,activityContext);
    }

    public void createPdfPage(int pageWidth,int pageHeight , int startingPageNumber, String fileName,Context context) {
        createPdfPage( pageWidth,pageHeight, startingPageNumber ,null,fileName,context);
    }

    /**
     * Generate the PDF File with required page height, width and file
     */

    public void createPdfPage(int pageWidth,int pageHeight , int startingPageNumber, File file) {
        // A null file falls back to a fixed default name in the cache directory; otherwise the
        // given file is written as is.
        createPdfPage(pageWidth,pageHeight, startingPageNumber ,file, file!=null?file.getName():"DataExport.pdf",activityContext);
    }


    /**
     * Generate the PDF File with required page height, width, file name and file
     */
    public void createPdfPage(int pageWidth,int pageHeight , int startingPageNumber, File file,String fileName,Context context) {
        // Without a given file, one is created in the external cache directory
        this.pdfFile = file==null?generateFile(fileName, context):file;
        // Every page created later uses this size, e.g. 595 x 842 for A4.
        pdfPage.set(0,0,pageWidth,pageHeight);

        // -1 tells createPage there is no page to finish yet; it becomes 0 for the first page.
        currentPageIndex = -1;
        // Only the first page carries startingPageNumber; pages added on overflow are numbered by
        // position (currentPageIndex + 2).
        createPage(startingPageNumber);
    }

    /**
     * Set left and top margin from Two point
     *
     * @param marginX left margin
     * @param marginY top margin
     */

    public void setMargin(float marginX, float marginY) {
        // Margins are read again at each new page; calling this after createPdfPage also moves the
        // current page's cursor back to the margins, dropping any header offset already added.
        this.marginX = marginX;
        this.marginY = marginY;
        currentPageXCoordinate= marginX;
        currentPageYCoordinate = marginY;
    }

    /**
     * Set Header string at top of page while generating PDF
     *
     * @param pageNo            page number on which header will be set [-1 for allPages]
     * @param headerAppName      application name string
     * @param headerStr         other header string that will be appended at top right side of page
     */
    public void setHeaderOfPage(int  pageNo, String headerAppName, String headerStr){
        // Read when each page starts, so it must be set before createPdfPage for the first page to
        // get the header.
        pageNoForHeader = pageNo;
        this.headerAppName = headerAppName;
        headerText = headerStr;
    }


    /**
     * Draws the app name at the left margin and headerText right-aligned at the right margin, both
     * on a baseline a quarter of the top margin above the cursor, then moves the cursor down so
     * body content starts below. With marginY 36 the baseline is at 27; the cursor moves 60 on the
     * first page (pages holds one entry then) and 43 on later ones, so first-page content starts
     * at y 96.
     */
    private void headerDrawInPDF(){
        Paint paint =  new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(paragraphTextSize );
        paint.setTypeface(typefaceParagraphTextBold);
        Rect bounds = new Rect();
        paint.getTextBounds(headerAppName,0,headerAppName.length(), bounds);
        getCurrentPageCanvas().drawText(headerAppName, currentPageXCoordinate , currentPageYCoordinate - currentPageYCoordinate /4, paint);


        paint =  new Paint();
        paint.setColor(Color.BLACK);
        paint.setTextSize(paragraphTextSize );
        paint.setTypeface(typefaceParagraphTextBold);
        paint.getTextBounds(headerText,0,headerText.length(), bounds);
        // Right alignment: page width minus the right margin (marginX) minus text width, e.g. 595
        // - 36 - 100 = 459.
        float x = pdfPage.width()- marginX - bounds.width();
        getCurrentPageCanvas().drawText(headerText, x , currentPageYCoordinate  - currentPageYCoordinate/4, paint);
        if (pages.size() == 1 ){
            currentPageYCoordinate += 60;
        }
        else  {
            currentPageYCoordinate += 43;
        }
    }
    /**
     * Add a new Page
     */
    private void addNewPage() {
        // The new page will sit at index currentPageIndex + 1, so its 1-based number is
        // currentPageIndex + 2.
        createPage(currentPageIndex + 2);
    }

    /**
     * Create the Page for the PDF document
     */


    private void createPage(int pageNumber) {
        // The open page must be finished before PdfDocument can start another one.
        finishCurrentPageWork();

        currentPageIndex++;

        // pageInfos and pages are both indexed by currentPageIndex and grow by one entry per page
        // in step.
        pageInfos.add(new PdfDocument.PageInfo.Builder(pdfPage.width(), pdfPage.height(), pageNumber).create());

        /*Creating a new page in pdf*/
        /*Block of code which allows to start the page*/
        PdfDocument.Page page = startCurrentPageWork();

        // startCurrentPageWork returns null only for index -1, which cannot occur after the
        // increment above.
        if (page != null) {
            pages.add(page);
        }


        currentPageXCoordinate = marginX;
        currentPageYCoordinate = marginY;
        // pageNoForHeader counts from 1 while currentPageIndex counts from 0.
        if(pageNoForHeader == -1) headerDrawInPDF();
        else if(pageNoForHeader == currentPageIndex + 1)  headerDrawInPDF();
    }

    private void finishCurrentPageWork() {
        /*Indicates the finish page work*/

        if (currentPageIndex != -1) {
            // Once finished, a page's canvas can no longer be drawn on.
            document.finishPage(pages.get(currentPageIndex));
        }
    }

    /**
     * Call once after createPdfPage and all drawing: it finishes the open page, writes every page
     * to pdfFile and closes the document, after which nothing more can be added.
     */
    public void finishAllPageWork() throws Exception {
        /*Indicates the finish page work*/
        document.finishPage(pages.get(pages.size() - 1));
        writeAndCloseDocument();
    }


    private void writeAndCloseDocument() throws Exception {
        // try-with-resources closes the stream even if writeTo throws, but document.close() runs
        // only after a successful write.
        try (FileOutputStream outputStream = new FileOutputStream(pdfFile)) {
            document.writeTo(outputStream);
        }
        document.close();
    }

    public File getPdfFile() {
        return pdfFile;
    }

    private File pdfFile;
    private Typeface typefaceParagraphTextNormal;
    private Typeface typefaceParagraphTextBold;
    /**
     * Static, so they are shared by all instances and read by PDFTableColumn constructors; both
     * default to 0.
     */
    private static int paragraphTextSize, lineHeight;
    /**
     * Drawing cursor: x is the left edge for text and tables, y is the next text baseline or table
     * top.
     */
    float currentPageXCoordinate, currentPageYCoordinate;

    ArrayList<PdfDocument.PageInfo> pageInfos;
    ArrayList<PdfDocument.Page> pages;
    PdfDocument document;
    Rect pdfPage;
    /**
     * Index of the page being drawn; -1 before the first page.
     */
    int currentPageIndex;

    /**
     * Starts the page described by the pageInfos entry that createPage added just before.
     */
    private PdfDocument.Page startCurrentPageWork() {
        /*In order to start a new page you first have to finish the previous one*/
        PdfDocument.Page page = null;
        if (currentPageIndex != -1) {
            page = document.startPage(pageInfos.get(currentPageIndex));
        }
        return page;
    }

    /**
     * Canvas of the open page; usable only until that page is finished.
     */
    private Canvas getCurrentPageCanvas() {
        return pages.get(currentPageIndex).getCanvas();
    }

    private boolean checkAndNewPage(float maxHeight) {
        return checkAndNewPage(maxHeight,true);
    }
    /**
     * True when y value maxHeight reaches page height - marginY - 10 (796 on A4 with marginY 36);
     * a new page is added only if criteriaAddNewPage, so callers passing false can draw pending
     * content before breaking.
     */
    private boolean checkAndNewPage(float maxHeight,boolean criteriaAddNewPage) {
        if (maxHeight >= pdfPage.height() - marginY - 10) {
            if(criteriaAddNewPage)addNewPage();
            return true;
        }
        return false;
    }

    public void addEmptyLine(int numOfLines) {

        // On overflow a new page is started and the cursor stays at its top, so the requested
        // lines are not added there; the second call re-checks the same value and therefore always
        // adds the page.
        if(checkAndNewPage( currentPageYCoordinate + (lineHeight * numOfLines),false)){
            checkAndNewPage( currentPageYCoordinate + (lineHeight * numOfLines));
        }
        else currentPageYCoordinate += lineHeight * numOfLines;
    }

    public void addParagraph(String paragraphText, int textSize, Typeface typeface, int textColor) {
        addParagraph( paragraphText,  textSize,  typeface,  textColor, null);
    }

    /**
     * Draws a single unwrapped line of text with its baseline at the cursor, then moves the cursor
     * down by the text height plus 8.
     */
    public void addParagraph(String paragraphText, int textSize, Typeface typeface, int textColor, Paint paintBackgroundColor) {
        /*Paint object that draws the text with the given params*/
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTextSize(textSize);

        if (typeface != null)
            paint.setTypeface(typeface);
        Rect bounds = new Rect();
        paint.getTextBounds(paragraphText, 0, paragraphText.length(), bounds);
        // The break test uses the text height below the current baseline; after a break the text
        // goes at the new page's top.
        checkAndNewPage(currentPageYCoordinate + bounds.height());

        // The background spans half the text width and height on each side of the cursor point and
        // is skipped for empty text.
        if(paintBackgroundColor != null && !TextUtils.isEmpty(paragraphText) )
        fillColor(currentPageXCoordinate-bounds.width()/2.0F, currentPageYCoordinate-bounds.height()/2.0F,currentPageXCoordinate+bounds.width()/2.0F,currentPageYCoordinate+bounds.height()/2.0F,getCurrentPageCanvas(),paintBackgroundColor);
        getCurrentPageCanvas().drawText(paragraphText, currentPageXCoordinate, currentPageYCoordinate, paint);
        // For bounds 14 high the cursor moves 14 + 8 = 22.
        currentPageYCoordinate += bounds.height()+8;
    }
    public void addParagraph(String paragraphText,  int textSize, Typeface typeface) {
        addParagraph(paragraphText,  textSize, typeface, Color.BLACK);
    }

    public void addParagraph(String paragraphText, Typeface typeface) {
        addParagraph(paragraphText,  paragraphTextSize, typeface, Color.BLACK);
    }

    public void addParagraph(String paragraphText, Typeface typeface,int textColor) {
        addParagraph(paragraphText,  paragraphTextSize, typeface, textColor);
    }

    /**
     * Uses the static paragraph size and normal typeface; the other short overloads likewise
     * supply black text or paragraphTextSize.
     */
    public void addParagraph(String paragraphText) {
        addParagraph(paragraphText, paragraphTextSize, typefaceParagraphTextNormal, Color.BLACK);
    }
     public void addParagraph(String paragraphText, Paint paintBackgroundColor) {
        addParagraph(paragraphText, paragraphTextSize, typefaceParagraphTextNormal, Color.BLACK,paintBackgroundColor);
    }

    ////////////////////////// table /////////////////////////////

    private float[] columnWidth;

    /**
     * Turns columnWidth into pixel widths summing to tableWidth - marginX. Given weights are
     * rescaled in place, overwriting the caller's array: with tableWidth 559, marginX 36 and
     * weights {1,2,1}, 523 splits into 130.75, 261.5 and 130.75. Without weights the first row's
     * column count splits it evenly, e.g. three columns of 174.33.
     */
    private float[] getColumnWidth(PDFTableRow... rows){

        if (columnWidth != null && columnWidth.length != 0){
            float totalWidth = 0;
            for(int i=0;i<columnWidth.length;i++)totalWidth += columnWidth[i];
            for(int i=0;i<columnWidth.length;i++)columnWidth[i] = (tableWidth - marginX) * columnWidth[i] / totalWidth;
        }
        else {
            columnWidth = new float[rows[0].pdfTableColumns.length];
            for(int i=0;i<rows[0].pdfTableColumns.length;i++)columnWidth[i] = (tableWidth - marginX) / (columnWidth.length);
        }
        return columnWidth;

    }

    public void createTable(PDFTableRow... rows){
         // The table ends at the right margin, pdfPage.width() - marginX (559 on A4 with marginX
         // 36), with no table colour.
         createTable(0,pdfPage.width() - marginX, null, rows);
    }

    public void createTable(float[] columnWidth,PDFTableRow... rows){
        createTable(0,pdfPage.width() - marginX, columnWidth, rows);
    }

    public void createTable(int tableWidth,PDFTableRow... rows){
        // The int width widens to float and selects the full overload with table colour 0.
        createTable(0,tableWidth, null, rows);
    }

    public void createTable(int tableWidth,float[] columnWidth,PDFTableRow... rows){
        createTable(0,tableWidth, columnWidth, rows);
    }

    /**
     * Lays rows out one at a time: each row's height is measured from its cells, then
     * drawTableBorder draws its lines and fills and, at a page break or the last row, the column
     * lines and contents of the rows gathered so far. An empty rows array draws nothing.
     */
    public void createTable(int tableColor, float tableWidth ,float[] columnWidth,PDFTableRow... rows){
        if(rows.length <= 0) return;


        this.tableWidth = tableWidth;
        this.tableColor = tableColor;
        // Stored before getColumnWidth reads it; the local parameter is then replaced by the
        // scaled widths.
        this.columnWidth = columnWidth;
        paintForTableBorder= new Paint();
        paintForTableBorder.setStyle(Paint.Style.STROKE);
        paintForTableBorder.setStrokeWidth(1f);
        paintForTableBorder.setColor(Color.BLACK);
        // The table's first row starts at the cursor.
        YPoint= currentPageYCoordinate;
        int[] heightOfRow = new int[rows.length];
        columnWidth = getColumnWidth(rows);


        for(int row=0;row<rows.length;row++){
            boolean isFirstRow = row == 0 ? true : false;
            boolean isLastRow =  row == rows.length - 1;
            // Cells are measured by each row's own column count but drawn by columnWidth.length,
            // so every row needs at least as many cells as there are widths.
            for(int column =0; column < rows[row].pdfTableColumns.length; column++){
                    Paint paint = new Paint();
                    paint.setTextSize(rows[row].pdfTableColumns[column].textSize);
                    paint.setTypeface(rows[row].pdfTableColumns[column].typeface);
                    Rect bounds = new Rect();
                    if(rows[row].pdfTableColumns[column].column instanceof String) {
                       String data = String.valueOf(rows[row].pdfTableColumns[column].column);
                       paint.getTextBounds(data, 0, data.length(), bounds);
                       // Text wider than the column less padding on both sides is wrapped: a
                       // 150-wide string in a 100-wide column wraps since 150 + 8 > 100.
                       if(bounds.width()+marginCell*2 > columnWidth[column]){
                           TextPaint textPaint = new TextPaint();
                           textPaint.setAntiAlias(true);
                           textPaint.setTypeface(rows[row].pdfTableColumns[column].typeface);
                           textPaint.setTextSize(rows[row].pdfTableColumns[column].textSize);
                           // RIGHT maps to ALIGN_OPPOSITE, CENTER to ALIGN_CENTER, anything else
                           // to ALIGN_NORMAL; the width is the column less both paddings.
                           StaticLayout staticLayout =  new StaticLayout(data, textPaint,
                                   (int)columnWidth[column] - marginCell*2,
                                   rows[row].pdfTableColumns[column].alignment == Paint.Align.RIGHT? Layout.Alignment.ALIGN_OPPOSITE: rows[row].pdfTableColumns[column].alignment == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
                           // The row grows to at least the wrapped block's height plus lineHeight.
                           if(heightOfRow[row] <  staticLayout.getHeight()+lineHeight)heightOfRow[row] = staticLayout.getHeight()+lineHeight;

                           // Wrapped cells are capped at five lines
                           if(heightOfRow[row] >  bounds.height()*1.25 *5)heightOfRow[row] = (int)(bounds.height()*1.25 *5);
                       }
                       else {
                           // A single-line cell needs twice its text height, e.g. 24 for 12-high
                           // text, fitting the baseline drawn at the middle plus 5.
                           if(heightOfRow[row] <  bounds.height()*2)heightOfRow[row] = bounds.height()*2;
                       }
                   }
                   else if(rows[row].pdfTableColumns[column].column instanceof Drawable) {
                        // Image rows need the image height plus one padding; a default 40-high
                        // image gives 44.
                        if(heightOfRow[row] < rows[row].pdfTableColumns[column].imgHeight + marginCell) heightOfRow[row] = rows[row].pdfTableColumns[column].imgHeight + marginCell;

                   }


            }

            // Drawn right after measuring, so page breaks are decided row by row.
            drawTableBorder(heightOfRow,isFirstRow,isLastRow,row,rows);
        }
    }

    /**
     * First table row on the current page; rows from here to the break or last row are drawn
     * together by addTableContent.
     */
    private int startIndexRow=0;

    /**
     * Draws one row's horizontal lines and fills below YPoint, keeping currentPageYCoordinate at
     * the top of this page's part of the table. If the row would pass the bottom limit, the part
     * above is closed first; on the last row, the column lines and contents of this page's rows
     * are drawn and one empty line follows.
     */
    private void drawTableBorder(int[] heightOfRow, boolean isFirstRow, boolean isLastRow, int row,PDFTableRow... rows){
        if(checkAndNewPage(YPoint + heightOfRow[row],false)) {
            drawColumnBorder( currentPageXCoordinate,  currentPageYCoordinate, YPoint);
            // row - 1 is the last row that fit; addTableContent moves the cursor past those rows.
            addTableContent(startIndexRow, row-1, currentPageXCoordinate , getCurrentPageCanvas(),heightOfRow, rows);
            // Runs only when the next row would cross the bottom limit: the rows collected so far
            // on this page get their column lines and text drawn first, then a new
            // page is started and the current row becomes the first row there.
            checkAndNewPage(YPoint + heightOfRow[row]);
            // The overflowing row opens the table part on the new page, with its own top line.
            isFirstRow = true;
        }
        // The table colour is filled behind the row before its lines and row colour are drawn.
        float rowTop = isFirstRow ? currentPageYCoordinate : YPoint;
        // On a new part the row starts at the cursor, otherwise at the previous row's bottom.
        fillColor(currentPageXCoordinate, rowTop, tableWidth, rowTop + heightOfRow[row], tableColor, getCurrentPageCanvas());
        if(isFirstRow){
            startIndexRow = row;
            YPoint= currentPageYCoordinate;
            drawLines(getCurrentPageCanvas() ,currentPageXCoordinate, YPoint, tableWidth, YPoint, paintForTableBorder);
            YPoint = YPoint + heightOfRow[row];
        }
        else{
            // Without table colour the previous bottom line already serves as this top line; with
            // one, the fill above may have covered it, so it is drawn again.
            if(tableColor != 0) drawLines(getCurrentPageCanvas() ,currentPageXCoordinate, YPoint, tableWidth, YPoint, paintForTableBorder);
            YPoint = YPoint + heightOfRow[row];
        }
        drawLines(getCurrentPageCanvas() ,currentPageXCoordinate, YPoint, tableWidth, YPoint, paintForTableBorder);
        // The row colour rectangle goes from YPoint up to YPoint - height, over this row; 0 skips
        // it.
        fillColor(currentPageXCoordinate,YPoint,tableWidth,YPoint- heightOfRow[row],rows[row].rowColor,getCurrentPageCanvas());

        if(isLastRow) {
            // Vertical lines run from the top of this page's part down to the table bottom.
            drawColumnBorder( currentPageXCoordinate,  currentPageYCoordinate, YPoint);
            addTableContent(startIndexRow, row, currentPageXCoordinate , getCurrentPageCanvas(),heightOfRow, rows);
            // Leaves lineHeight of space below the table, or starts a new page if that would
            // overflow.
            addEmptyLine(1);
        }
    }

    /**
     * Colour 0 is treated as no colour.
     */
    private void fillColor(float minX,float minY,float maxX,float maxY, int fillColor, Canvas canvas){
        if (fillColor == 0) return;
        Paint paint = new Paint();
        paint.setColor(fillColor);
        paint.setStyle(Paint.Style.FILL);
        fillColor(minX, minY, maxX, maxY,canvas, paint);
    }

    /**
     * The int Rect cuts coordinates to whole pixels; a null paint draws nothing.
     */
    private void fillColor(float minX,float minY,float maxX,float maxY, Canvas canvas, Paint paintBackgroundColor){
        if(paintBackgroundColor!=null)
        canvas.drawRect(new Rect((int)minX, (int)minY,(int)maxX,(int)maxY),paintBackgroundColor);
    }

    /**
     * Draws the contents of rows startRow to endRow from the given x and moves
     * currentPageYCoordinate down by each row's height, so afterwards the cursor sits at the
     * bottom of those rows.
     */
    private void addTableContent(int startRow,int endRow,float currentPageXCoordinate, Canvas canvas, int[] heightOfRow,  PDFTableRow... rows) {
        float xPosition = currentPageXCoordinate;
         for(int i=startRow;i<=endRow;i++){
             for(int j =0; j < columnWidth.length ; j++){
                    Object object = rows[i].pdfTableColumns[j].column;
                    if(object instanceof String) {
                        String data = String.valueOf(object);
                        Paint paint = new Paint();
                        paint.setTextSize(rows[i].pdfTableColumns[j].textSize);
                        paint.setTypeface(rows[i].pdfTableColumns[j].typeface);
                        Rect bounds = new Rect();
                        paint.getTextBounds(data, 0, data.length(), bounds);
                        // Same fit test as the measuring pass in createTable, so cells wrapped
                        // here match the heights computed there.
                        if(bounds.width()+marginCell*2 > columnWidth[j]){
                            addStaticLayout(rows[i].pdfTableColumns[j],columnWidth[j],canvas,xPosition);
                        }
                        else {
                            // Baseline at the row's middle plus 5: a 24-high row starting at y 100
                            // puts text on y 117.
                            canvas.drawText(data, xPosition + getAlignWidth(columnWidth[j], bounds.width(), rows[i].pdfTableColumns[j].alignment), currentPageYCoordinate + heightOfRow[i] / 2.0F + 5, paint);
                        }
                    }
                    else if(object instanceof Drawable) {
                        // Images are centred vertically: a 40-high image in a 44-high row starts 2
                        // below the row top.
                        addImgInTableCell(canvas, (Drawable)rows[i].pdfTableColumns[j].column
                                ,xPosition+ getAlignWidth(columnWidth[j], rows[i].pdfTableColumns[j].imgWidth,rows[i].pdfTableColumns[j].alignment),currentPageYCoordinate + ((float)(heightOfRow[i] - rows[i].pdfTableColumns[j].imgHeight)/2)
                                ,rows[i].pdfTableColumns[j].imgHeight,rows[i].pdfTableColumns[j].imgWidth);
                    }
                    xPosition+=columnWidth[j];
             }
             // Resets to the field that the same-named parameter shadows; drawTableBorder always
             // passes that field's value.
             xPosition = this.currentPageXCoordinate;
               // Moves the shared cursor that drawTableBorder and later content depend on.
               currentPageYCoordinate += heightOfRow[i];
        }
    }

    /**
     * Offset from the cell's left edge: LEFT is the padding, RIGHT leaves the padding on the
     * right, CENTER halves the remaining space. For a 100-wide column and 40-wide value: LEFT 4,
     * RIGHT 56, CENTER 28.
     */
    private float getAlignWidth(float columWidth, float valueWidth,Paint.Align alignment){
        switch (alignment){
            case RIGHT:
                return columWidth -valueWidth - marginCell;
            case LEFT:
                return marginCell;
            case CENTER:
                return (columWidth -valueWidth - marginCell)/2;
            default:
                return marginCell;
        }
    }
    private void addImgInTableCell(Canvas canvas, Drawable drawable, float x, float y, int imgHeight, int imgWidth) {
        // Only BitmapDrawable cells can be drawn; any other Drawable fails this cast with
        // ClassCastException.
        Bitmap bitmap= ((BitmapDrawable)drawable).getBitmap();
        // The whole bitmap is scaled into imgWidth by imgHeight at x, y.
        canvas.drawBitmap(bitmap,null,new RectF(x,y,imgWidth+x,imgHeight+y),null);
    }

    /**
     * Draws a wrapped text cell at the row top plus padding, keeping it to five lines to match the
     * five-line height cap applied in createTable.
     */
    private void addStaticLayout(PDFTableColumn pdfTableColumn,float columnWidth,Canvas canvas, float xPosition ) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(pdfTableColumn.typeface);
        textPaint.setTextSize(pdfTableColumn.textSize);
        String valueStr = String.valueOf(pdfTableColumn.column);
        // includepad is true here, adding font padding that the measuring layout in createTable
        // leaves out.
        StaticLayout staticLayout =  new StaticLayout(valueStr, textPaint, (int)columnWidth -  marginCell * 2, pdfTableColumn.alignment == Paint.Align.RIGHT? Layout.Alignment.ALIGN_OPPOSITE: pdfTableColumn.alignment == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1, 0, true);

        // More than five lines: cut the text after the fifth line and end it with an ellipsis
        if(staticLayout.getLineCount() > 5){
            // Keeps the text up to the end of the fifth line minus two characters, making room for
            // the appended ellipsis.
            String lastLineText = ((valueStr).substring(0, staticLayout.getLineEnd(4) - 2 )).concat("\u2026");
            SpannableStringBuilder ssb = new SpannableStringBuilder(lastLineText);
            CharSequence info = ssb.subSequence(0,  lastLineText.length());
            staticLayout = new StaticLayout(info, textPaint, (int)columnWidth - marginCell * 2,  pdfTableColumn.alignment == Paint.Align.RIGHT? Layout.Alignment.ALIGN_OPPOSITE: pdfTableColumn.alignment == Paint.Align.CENTER ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1, 0, true);
        }
        // Save and restore keep the translation from shifting later drawing on the page canvas.
        canvas.save();
        canvas.translate(xPosition + marginCell, currentPageYCoordinate + marginCell);
        staticLayout.draw(canvas);
        canvas.restore();
    }



    /**
     * Draws columnWidth.length + 1 vertical lines from y1 to y2, one per column edge: three
     * 100-wide columns from x 36 give lines at 36, 136, 236 and 336.
     */
    private void drawColumnBorder(float x, float y1, float y2) {
       for( int i=0;i<=columnWidth.length;i++){
           drawLines(getCurrentPageCanvas(),x,y1,x,y2,paintForTableBorder);
           if(i < columnWidth.length)x += columnWidth[i];
        }
    }

    /**
     * A closed two-point path draws a straight segment with the stroke paint.
     */
    private void drawLines(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        Path myPath = new Path();
        myPath.moveTo(x1, y1);
        myPath.lineTo(x2, y2);
        myPath.close();
        canvas.drawPath(myPath, paint);
    }

    /**
     * Generate PDF file with File name PDF Type
     *
     * @param fileName File name for PDF type
     */

    private File generateFile(String fileName , Context context) {

        // Requires a context with an available external cache directory; overloads without one
        // use the activity given to the constructor.
        File directory = new File(context.getExternalCacheDir().getAbsolutePath());

        // An existing file of the same name is replaced by a new empty one.
        File file = new File(directory, fileName);
        if ( file.exists() ) {
            file.delete();
        }
        // A failed create is only logged; the File is still returned.
        try {
            file.createNewFile();
        } catch (IOException e) {
            Log.e(TAG, "generateFile()", e);
            log.error("generateFile() - ", e);
        }
        Log.i(TAG, "PDF Path: " + file.getAbsolutePath());
        return file;
    }

    /**
     * Page size plus four margins, set only through the package-private constructors.
     */
    public static class PDFRect{
        private float width;
        private float height;
        private float marginLeft;
        private float marginRight;
        private float marginTop;
        private float marginBottom;

        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        public float getMarginLeft() {
            return marginLeft;
        }

        public float getMarginRight() {
            return marginRight;
        }

        public float getMarginTop() {
            return marginTop;
        }

        public float getMarginBottom() {
            return marginBottom;
        }

        PDFRect(float width , float height, float marginLeft, float marginRight,float marginTop,float marginBottom){
            this.width = width;
            this.height= height;
            this.marginLeft = marginLeft;
            this.marginRight = marginRight;
            this.marginTop = marginTop;
            this.marginBottom = marginBottom;
        }

        PDFRect(float width , float height){
            // Defaults each margin to 36, half an inch in points.
            this(width,height,36,36,36,36);
        }

    }
    /**
     * One table cell: a String or Drawable is measured and drawn; any other object is neither and
     * leaves an empty cell.
     */
    public static class PDFTableColumn{
       Object column;
       Paint.Align alignment;
       Typeface typeface;
       int colorValue;
       float textSize;

        /**
         * Image size in pixels, 40 by 40 unless given; it sets both row height and drawn size.
         */
        int imgWidth = 40;
        int imgHeight = 40;

        PDFTableColumn(Object column, Paint.Align alignment, Typeface typeface, int colorValue,float textSize){
          // Null becomes an empty string, so the cell is measured as text and shows nothing.
          if(column == null) this.column ="";
          else this.column = column;

          this.alignment = alignment;
          this.typeface = typeface;
          this.colorValue = colorValue;
          this.textSize = textSize;
        }

        PDFTableColumn(String column){
            // paragraphTextSize is read now, when the cell is built.
            this(column, Paint.Align.LEFT, Typeface.DEFAULT, Color.WHITE, paragraphTextSize);
        }

        PDFTableColumn(String column, Paint.Align alignment){
            this(column, alignment, Typeface.DEFAULT, Color.WHITE, paragraphTextSize);
        }

        public PDFTableColumn(Drawable column, int imgWidth, int imgHeight, Paint.Align alignment) {
            // The image size is set after delegating, replacing the 40 x 40 default.
            this(column, alignment, Typeface.DEFAULT, Color.WHITE, paragraphTextSize);
            this.imgWidth = imgWidth;
            this.imgHeight = imgHeight;
        }

        public PDFTableColumn(Drawable column, Paint.Align alignment) {
            this(column, alignment, Typeface.DEFAULT, Color.WHITE, paragraphTextSize);
        }

        PDFTableColumn(String column, Typeface typeface){
            this(column, Paint.Align.LEFT, typeface, Color.WHITE, paragraphTextSize);
        }

        public PDFTableColumn(String column, Paint.Align alignment, Typeface typeface){
            this(column, alignment, typeface, Color.WHITE, paragraphTextSize);
        }


        PDFTableColumn(String column,  float textSize){
            // A null typeface leaves Paint's default font.
            this(column, Paint.Align.LEFT, null, Color.WHITE, textSize);
        }

        PDFTableColumn(String column, Paint.Align alignment,  float textSize){
            this(column, alignment, null, Color.WHITE, textSize);
        }

        PDFTableColumn(String column, Paint.Align alignment, Typeface typeface, float textSize){
            this(column, alignment, typeface, Color.WHITE, textSize);
        }


    }

    /**
     * One table row of cells with an optional fill colour, 0 for none.
     */
    public static class PDFTableRow{
        PDFTableColumn[] pdfTableColumns;

        int rowColor = 0;

        PDFTableRow(String ...columnData){
            if(columnData!=null) {
                pdfTableColumns = new PDFTableColumn[columnData.length];
                // Each string becomes a left-aligned default-font cell.
                for(int i=0;i<columnData.length;i++) pdfTableColumns[i] = new PDFTableColumn(columnData[i]);

            }
            else pdfTableColumns = null;
        }

        PDFTableRow(String[] columnData, Paint.Align ...alignments){
            // Either array null or differing lengths give no cells; otherwise cells are built as
            // in the plain string constructor.
            if(columnData==null || alignments==null || columnData.length != alignments.length) pdfTableColumns = null;
            else{
                pdfTableColumns = new PDFTableColumn[columnData.length];
                for(int i=0;i<columnData.length;i++) pdfTableColumns[i] = new PDFTableColumn(columnData[i]);

            }
        }

        public PDFTableRow(PDFTableColumn ...pdfTableColumns){
           // Row colour 0 means no row fill.
           this(0,pdfTableColumns);

        }

        public PDFTableRow(int rowColor,PDFTableColumn ...pdfTableColumns){
            // The given array is kept itself, not copied.
            this.pdfTableColumns = pdfTableColumns;
            this.rowColor = rowColor;
        }

    }
}
