/*
 * Turns ML Kit text recognition results from camera frames into counted keyword/number readings
 * and saves them as per-day CSV files. process() checks each frame for configured keywords,
 * matched by character overlap, and for numbers that fully match the configured regex, and counts
 * each nearby pair in a pending map. After 4 × writeOnFrames frames it calls tryWriteLabels2,
 * which folds the pending counts into the stored map and rewrites the CSV files through a .tmp
 * file that is renamed over the target. The stored map is filled from today's CSV file at
 * construction, and the listener hears of loads, frames, write attempts and written files.
 */
package com.renlara.camera.java.textdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.icu.text.DecimalFormat;
import android.icu.text.SimpleDateFormat;
import android.os.Environment;
import android.util.Log;

import com.github.doyaaaaaken.kotlincsv.client.CsvFileWriter;
import com.github.doyaaaaaken.kotlincsv.client.CsvReader;
import com.github.doyaaaaaken.kotlincsv.client.CsvWriter;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.renlara.camera.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CardProcess {
    private static final String TAG = "CardProcessImpl";

    /**
     * Held for the whole of process(); process() is also synchronized on the instance, so frame
     * handling and the write it triggers never overlap.
     */
    private final Object processorLock = new Object();

    /**
     * Frames seen in the current write cycle. It is reset to 0 right after the write at 4 ×
     * writeOnFrames, so the next frame restarts startTime.
     */
    private int countDetectInImage = 0;

    private CardProcessListener listener = null;
    private Context context = null;
    /**
     * Stays null when no Context is given; every file access then falls back to the public
     * Downloads directory.
     */
    private File downloadDir = null;

    /**
     * Formats columns 2 and 3 of each row, and is used again to parse column 3 back into a Date
     * when rows are sorted and grouped by day.
     */
    private SimpleDateFormat ISO8601Format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    /**
     * Gives the per-day CSV file name in yyyyMMdd form, with ".csv" appended by
     * getFileNameResults.
     */
    private SimpleDateFormat FileDateFormat = new SimpleDateFormat( "yyyyMMdd");
    private SimpleDateFormat FileDateFormatImage = new SimpleDateFormat( "yyyyMMdd_HHmmss");
    private DecimalFormat decimalFormat = new DecimalFormat( "#0.##");


    private ArrayList<LabelTag> labels = new ArrayList<>();
    /**
     * Stored rows keyed by "keyword$number". Each row is a CSV line: 0 start millis, 1 end millis,
     * 2 start ISO date, 3 end ISO date, 4 keyword, 5 number, 6 occurrence count, and optionally 7
     * an image file name.
     */
    private HashMap<String,List<String>> validReadsValues = new HashMap<>();
    /**
     * Pending rows counted since the last write, in the same layout as validReadsValues;
     * tryWriteLabels2 empties the map after folding it in.
     */
    private HashMap<String,List<String>> tmp_validReadsValues = new HashMap<>();

    private long startTime = 0;
    private long endTime = 0;


    /**
     * Compiled case-insensitively from the configured regex; tryGetNumber only accepts a block
     * whose whole text matches it.
     */
    private final Pattern pattern;


    private final Config config;

    /**
     * Without a Context, downloadDir stays null here, so loadConfig receives null and today's file
     * is read from the public Downloads directory. The listener is set before LoadValidValues so
     * that fileLoaded reaches it.
     */
    public CardProcess(CardProcessListener listener) {
        config = Config.loadConfig(downloadDir);
        pattern = Pattern.compile(config.getPatternRegEx(), Pattern.CASE_INSENSITIVE);

        this.listener = listener;
        LoadValidValues();
    }

    /**
     * Resolves the app data path first, because both the config load and LoadValidValues depend on
     * downloadDir.
     */
    public CardProcess(CardProcessListener listener, Context context) {
        this.context = context;
        if(context!=null)
            downloadDir = FileUtils.getAppDataPath(context);

        config = Config.loadConfig(downloadDir);
        pattern = Pattern.compile(config.getPatternRegEx(), Pattern.CASE_INSENSITIVE);

        this.listener = listener;
        LoadValidValues();
    }

    public void setListener(CardProcessListener listener){
        this.listener = listener;
    }



    /**
     * Builds the key from columns 4 and 5 in the same "keyword$number" form as the two-argument
     * overload, so rows read from CSV line up with new reads; for example keyword "LOT" and number
     * "123" give "LOT$123".
     */
    private String getKeyNumber(List<String> line){
        return line.get(4) + "$" + line.get(5);
    }

    private String getKeyNumber(String sKeyword, String sNumber){
        return sKeyword + "$" + sNumber;
    }

    /**
     * Seeds validReadsValues from today's file in the card-scanner folder, skipping row 0 as the
     * header. lastRow is the first data row, which tryWriteLabels2 writes as the newest by end
     * date. When the file is missing the listener gets a count of 0 and a null row.
     */
    private void LoadValidValues() {
        String sFile = getFileNameResults();
        File downloadDir = this.downloadDir;

        if(downloadDir == null)
            downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

        File workingDirectory = new File(downloadDir, "card-scanner");
        File csvFile = new File(workingDirectory, sFile);
        int row_count = 0;
        List<String> lastRow = null;
        if(csvFile.exists()){
            CsvReader csvReader = new CsvReader();
            List<List<String>> results = csvReader.readAll(csvFile);
            if(results.size()>1)
                lastRow = results.get(1);
            for(int i=1;i<results.size();i++){
                List<String> line = results.get(i);
                validReadsValues.put(getKeyNumber(line), line);
            }
            row_count = results.size()-1;
        }

        if(listener!=null){
            listener.fileLoaded(row_count, lastRow);
        }

    }

    /**
     * Runs once per recognized frame. It records keyword/number pairs as pending reads, reports
     * the frame count, and every 4 × writeOnFrames frames writes the files and tells the listener.
     */
    public synchronized void process(Text text, final InputImage image) {
        synchronized (processorLock) {

            countDetectInImage++;
            if(countDetectInImage == 1)
                startTime = System.currentTimeMillis();

            if (!text.getTextBlocks().isEmpty()) {
                String allText = text.getText();
                String sKeyword = tryGetKeyword(allText);
                // With no keyword in the frame, nothing is recorded unless the config holds an
                // empty keyword, which turns on the standalone-number search below.
                if (sKeyword==null && !config.getKeywords().contains("")) {
                        Log.d(TAG, "No text control found in: "+allText);
                }  else {

                    // When a keyword appears somewhere in the frame, each block is tested on its
                    // own. For every keyword block, each other block whose whole text matches the
                    // number pattern, multi-line blocks included, and that sits close by is
                    // counted as a pending pair.
                    if(sKeyword!=null && !sKeyword.equals("")) {
                        for (int i = 0; i < text.getTextBlocks().size(); i++) {
                            Text.TextBlock tBlockKeyword = text.getTextBlocks().get(i);
                            sKeyword = tryGetKeyword(tBlockKeyword.getText());
                            if (sKeyword != null) {
                                //found label text
                                for (int j = 0; j < text.getTextBlocks().size(); j++) {
                                    if (sKeyword.equals("") ||  j != i) {
                                        Text.TextBlock tBlockNumber = text.getTextBlocks().get(j);
                                        String sNumber = tryGetNumber(tBlockNumber, false);
                                        if (sNumber != null) {
                                            //found number text near control text
                                            if (isLabelTag(tBlockNumber, tBlockKeyword)) {
                                                addTmpValidValues(sKeyword, sNumber, image);

                                                Log.d(TAG, "Added tmp :" + sKeyword + "$" + sNumber);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //cerco eventuali numeri che non sono vicino a keyword
                    if(config.getKeywords().contains("")){
                        // Standalone numbers are kept under the empty keyword. A block qualifies
                        // only if it is single-line, matches the pattern, is not found by
                        // isNumberInLabels, and has no other block close to it. A number next to
                        // any block, keyword or not, is therefore dropped here.
                        for (int i = 0; i < text.getTextBlocks().size(); i++) {
                            Text.TextBlock tBlockNumber = text.getTextBlocks().get(i);
                            String sNumber = tryGetNumber(tBlockNumber, true);
                            if (sNumber !=null && !isNumberInLabels(sNumber, "")) {
                                boolean bAdd = true;
                                for (int j = 0; j < text.getTextBlocks().size(); j++) {
                                    Text.TextBlock tBlockKeyword = text.getTextBlocks().get(j);
                                    if(j!=i){
                                        if (isLabelTag(tBlockNumber, tBlockKeyword)){
                                            bAdd = false;
                                        }
                                    }
                                }
                                if(bAdd){
                                addTmpValidValues("", sNumber, image);
                                Log.d(TAG, "Added tmp :$" + sNumber);
                                }
                            }
                        }
                    }


                }

            }



            if(listener!=null)
                listener.framesDetected(countDetectInImage, startTime, System.currentTimeMillis());


            // With writeOnFrames = 5, for example, the write runs on every 20th frame; the counter
            // then goes back to 0.
            if(countDetectInImage == 4*config.getWriteOnFrames()){
                endTime = System.currentTimeMillis();
                tryWriteLabels2();
                countDetectInImage = 0;
                if(listener!=null)
                    listener.writeLabelFinished();
            }
        }
    }

    /**
     * Returns true when some label whose keyword differs from keyNotEqual carries exactly this
     * number text.
     */
    public boolean isNumberInLabels(String sNumber, String keyNotEqual){
        for(LabelTag label : labels){
            if(!label.getKeyword().equals(keyNotEqual))
                if(label.getTextNumber().getText().equals(sNumber))
                    return true;
        }
        return false;
    }

    /**
     * Maps both block centers back to an unrotated frame and compares their straight-line distance
     * with the tolerance, inclusive. Centers (100,100) and (103,104) are 5 apart, so they count as
     * similar with a tolerance of 5 but not with 4.
     */
    public boolean checkSimilarTextBlock(Text.TextBlock tb1, int pixelTollerance, int rotationDegree1, int imageWidth1, int imageHeight1,
                                         Text.TextBlock tb2, int rotationDegree2, int imageWidth2, int imageHeight2) {
        //only center check for the moment
        Point p1 = rotateCenterToZeroDegree(tb1, rotationDegree1, imageWidth1, imageHeight1);
        Point p2 = rotateCenterToZeroDegree(tb2, rotationDegree2, imageWidth2, imageHeight2);
        int dx=p1.x - p2.x;
        int dy=p1.y - p2.y;

        double dist = Math.sqrt(dx*dx+dy*dy);
        if(dist > pixelTollerance) {

            Log.d(TAG,"checkSimilarTextBlock");
        }
        return dist <= pixelTollerance;
    }

    /**
     * Only 90, 180 and 270 change the point; any other value, 0 included, returns the box center
     * unchanged. With 180 on a 640×480 image, center (100,50) becomes (540,430).
     */
    public Point rotateCenterToZeroDegree(Text.TextBlock tb, int rotationDegree, int imageWidth, int imageHeight){
        Rect rect = tb.getBoundingBox();
        int x = rect.centerX();
        int y = rect.centerY();
        Point p = new Point(x, y);

        switch (rotationDegree){
            case 180:
                p.set(imageWidth - x, imageHeight - y);
                break;
            case 90:
                p.set(y, imageHeight - x);
                break;
            case 270:
                p.set(imageWidth-y, x);
                break;
            default:
        }

        return p;
    }

    /**
     * For each non-empty keyword, each line no longer than the keyword is scored by how many
     * keyword characters it finds in order, divided by the line's length. The match is
     * case-sensitive. Keyword "LOT" against line "L0T" finds L and T, giving 2/3 ≈ 0.67, which
     * matches when the configured percentage is below that. An empty line scores NaN and never
     * matches. Empty keywords are skipped, so the result is a non-empty keyword or null.
     */
    private String tryGetKeyword(String text){

        for(String keyword : config.getKeywords()) {

            if(keyword.equals(""))
                continue;
            String[] allText = text.split("\n");

            for (String sText:allText){


                if (sText.length() > keyword.length())
                    continue;

                int iCount = 0;
                String sTextTmp = new String(sText);

                char[] keywordChar = keyword.toCharArray();

                for (char charKey : keywordChar){

                    int idx = sTextTmp.indexOf(charKey+"");

                    if (idx != -1) {
                        iCount++;

                        // Once a single character remains it is not cut away, so it can be counted
                        // again for later keyword characters; line "L" against keyword "LL" scores
                        // 2/1.
                        if (sTextTmp.length()!=1) {
                            sTextTmp = sTextTmp.substring(idx + 1);
                        }
                    }
                }

                float fPercMatch = iCount/(float) sText.length();

                if (fPercMatch > config.getKeywordMatchPercentage()) {
                    return keyword;
                }
            }
        }
        return null;
    }

    /**
     * matches() needs the whole block text to fit the pattern, so group() returns the full text. A
     * block that has the number plus other words gives null.
     */
    private String tryGetNumber(Text.TextBlock block, boolean checkOneLine){
        String sText = block.getText();
        if(checkOneLine && sText.contains("\n"))
            //more lines
            return null;

        Matcher matcher = pattern.matcher(sText);
        if (matcher.matches()) {
            // found a number
            return matcher.group();
        }
        return null;
    }

    /**
     * Treats two blocks as belonging together when their boxes intersect or their centers are
     * closer than twice their average height. The average uses integer division: heights 30 and 40
     * give 35 and a limit of 70, so centers 60 pixels apart match.
     */
    private boolean isLabelTag(Text.TextBlock block1, Text.TextBlock block2) {
        if (block2 == null) {
            return false;
        }

        boolean bRes = false;

        Rect xRect = block1.getBoundingBox();   // number
        Rect yRect = block2.getBoundingBox();   // keyword

        float a = xRect.centerY() - yRect.centerY();
        float b = xRect.centerX() - yRect.centerX();
        double h = (xRect.height() + yRect.height()) / 2;

        double dist = Math.sqrt(a * a + b * b);

        // the blocks belong together when they overlap or the distance
        // between their centers is lower than the sum of their heights
        boolean intersect = xRect.intersect(yRect);
        if (intersect || Math.abs(dist) < (Math.abs(h) * 2))
            bRes = true;

        if(!bRes) {
            Log.d("ciao",block1.getText() + " :: " + block2.getText() + " :: " + Math.abs(dist) + " :: " + (Math.abs(h) * 3));
        }



        return bRes;
    }

    private Rect getRectContainLabel(Text text, String label){
        for (Text.TextBlock textBlock : text.getTextBlocks()) {
            String rawText = textBlock.getText();
            if (rawText.contains(label)) {
                return textBlock.getBoundingBox();
            }
        }
        return null;
    }



    /**
     * Same counting as the string overload below, but it takes the time, keyword and number from
     * the LabelTag, so the start time can move earlier when an older read arrives.
     */
    public boolean addTmpValidValues(LabelTag label, InputImage image) {
        boolean bSaveImage = false;
        String sKey = label.getKeyNumber();
        if(tmp_validReadsValues.containsKey(sKey)){
            List<String> values = tmp_validReadsValues.get(sKey);
            long timeStampStart =  Long.parseLong(values.get(0));
            long timeStampEnd =  Long.parseLong(values.get(1));
            int totTagCount = Integer.parseInt(values.get(6));

            if(timeStampStart > label.getTimeStampRead()){
                values.set(0, "" + label.getTimeStampRead());
                values.set(2, ISO8601Format.format(new Long(label.getTimeStampRead())));
            }

            if(timeStampEnd < label.getTimeStampRead()){
                values.set(1, "" + label.getTimeStampRead());
                values.set(3, ISO8601Format.format(new Long(label.getTimeStampRead())));
            }

            totTagCount++;

            if(totTagCount == config.getWriteOnMinOccurrence()) {
                if(!validReadsValues.containsKey(sKey)) {
                    bSaveImage = true;
                    Bitmap bm = BitmapUtils2.getBitmap(image);
                    File downloadDir = this.downloadDir;
                    if(downloadDir == null) {
                        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    }
                    String sFileName = BitmapUtils2.writeBitmapToFile(null, bm, null, false, downloadDir);
                    values.add(sFileName);
                    bm.recycle();
                }
            }

            values.set(6, "" + totTagCount);

        }else{
            List<String> values = new ArrayList<>();
            values.add("" + label.getTimeStampRead());
            values.add("" + label.getTimeStampRead());
            values.add(ISO8601Format.format(new Long(label.getTimeStampRead())));
            values.add(ISO8601Format.format(new Long(label.getTimeStampRead())));
            values.add(label.getKeyword());
            values.add(label.getTextNumber().getText());
            values.add("1");

            tmp_validReadsValues.put(sKey,values);
        }

        return bSaveImage;
    }

    /**
     * Counts one read of a pair in the pending map, stamped with the current time. The first read
     * makes a 7-column row with count 1. Later reads widen the time span and add 1. When the count
     * reaches exactly writeOnMinOccurrence and the key is not stored yet, the frame is saved as an
     * image, its file name is appended as column 7, and true is returned. Because the pending map
     * is cleared each cycle, the minimum must be reached within one cycle for an image to be
     * taken.
     */
    public boolean addTmpValidValues(String sKeyword, String sNumber, InputImage image) {
        boolean bSaveImage = false;
        String sKey = getKeyNumber(sKeyword, sNumber);
        long lTime = System.currentTimeMillis();
        if(tmp_validReadsValues.containsKey(sKey)){
            List<String> values = tmp_validReadsValues.get(sKey);
            long timeStampStart =  Long.parseLong(values.get(0));
            long timeStampEnd =  Long.parseLong(values.get(1));
            int totTagCount = Integer.parseInt(values.get(6));

            if(timeStampStart > lTime){
                values.set(0, "" + lTime);
                values.set(2, ISO8601Format.format(new Long(lTime)));
            }

            if(timeStampEnd < lTime){
                values.set(1, "" + lTime);
                values.set(3, ISO8601Format.format(new Long(lTime)));
            }

            totTagCount++;

            // Equality rather than at-least means the image is saved at most once per pending row.
            // With a minimum of 3, the third read in a cycle saves the image.
            if(totTagCount == config.getWriteOnMinOccurrence()) {
                if(!validReadsValues.containsKey(sKey)) {
                    bSaveImage = true;
                    Bitmap bm = BitmapUtils2.getBitmap(image);
                    File downloadDir = this.downloadDir;
                    if(downloadDir == null) {
                        downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    }
                    String sFileName = BitmapUtils2.writeBitmapToFile(null, bm, null, false, downloadDir);
                    values.add(sFileName);
                    // The bitmap is only needed for writing the file, so it is released right
                    // after.
                    bm.recycle();
                }
            }

            values.set(6, "" + totTagCount);

        }else{
            List<String> values = new ArrayList<>();
            values.add("" + lTime);
            values.add("" + lTime);
            values.add(ISO8601Format.format(new Long(lTime)));
            values.add(ISO8601Format.format(new Long(lTime)));
            values.add(sKeyword);
            values.add(sNumber);
            values.add("1");

            tmp_validReadsValues.put(sKey,values);
        }

        return bSaveImage;
    }

    /**
     * Folds pending reads into the stored rows, then rewrites every day's file. It returns true
     * only when at least one row was written. Pending reads are cleared once they are folded in, so
     * a failed write does not fold them in again at the next write.
     */
    public boolean tryWriteLabels2(){
        boolean bRes = false;
        List<String> bestRow = null;
        try {
            //get highest nbr of readings on single code

            if(tmp_validReadsValues.size() == 0){
                if(listener!=null) {
                    listener.fileTryToWrite(0, bestRow);
                }
            return bRes;}
            Log.d(TAG, "START WRITE FILE CSV");

            //scan tmp values and update or add to main values
            String tmp_sKey = "";
            int iBestRow = 0;
            int tmp_totTagCount = 0;
            for (Iterator<String> it = tmp_validReadsValues.keySet().iterator(); it.hasNext();) {
                tmp_sKey = it.next();
                List<String> tmp_values = tmp_validReadsValues.get(tmp_sKey);
                tmp_totTagCount = Integer.parseInt(tmp_values.get(6));
                // bestRow is the pending row with the highest count in this cycle; on ties the
                // first one seen stays.
                if (tmp_totTagCount > iBestRow) {
                    iBestRow = tmp_totTagCount;
                    bestRow = tmp_values;
                }
                // For a key already stored, only the end columns are replaced and the pending
                // count is added, so 10 stored plus 4 pending gives 14. The start columns and the
                // image column stay as they were.
                if(validReadsValues.containsKey(tmp_sKey)){
                    List<String> values = validReadsValues.get(tmp_sKey);
                    values.set(1, tmp_values.get(1));
                    values.set(3, tmp_values.get(3));

                    int totTagCount =  Integer.parseInt(values.get(6));

                    totTagCount += tmp_totTagCount;

                    values.set(6, ""+totTagCount);
                }else{
                    // A new key is kept only if it reached the minimum within this cycle;
                    // otherwise its reads are lost when the pending map is cleared. The stored row
                    // is the pending list object itself.
                    if(tmp_totTagCount >= config.getWriteOnMinOccurrence()) {
                        validReadsValues.put(tmp_sKey,tmp_values);
                    }
                }
            }
            if(listener!=null){
                // The count passed here is the number of pending keys, not the number of rows that
                // get written.
                listener.fileTryToWrite(tmp_validReadsValues.size(), bestRow);
            }

            tmp_validReadsValues .clear();

            //order writable labels

            ArrayList<List<String>> rows = new ArrayList<>();

            String sKey = "";
            for (Iterator<String> it = validReadsValues.keySet().iterator(); it.hasNext();) {
                sKey = it.next();
                List<String> values = validReadsValues.get(sKey);
                boolean bWrite = true;
                // A keyword-less row is left out of the files when the same number is also stored
                // under any non-empty keyword.
                if (values.get(4).equals("")) {
                    //this row is a row without keyword
                    String sNumber = values.get(5);
                    for (String sKeys : config.getKeywords()) {
                        if (!sKeys.equals("")) {
                            //skip it when the same number was also read with a keyword
                            String sKeysTmp = sKeys+"$"+sNumber;
                            if (validReadsValues.containsKey(sKeysTmp))
                                bWrite = false;
                        }
                    }
                }
                if(bWrite){
                    // Insertion sort on the end date, newest first. A row goes before the first
                    // row it is later than, and equal dates go after. Ends 10:05 and 10:01
                    // followed by 10:03 put 10:03 at index 1.
                    int r;
                    for (r = 0; r < rows.size(); r++) {
                        List<String> rowValues = rows.get(r);
                        // A date that fails to parse throws and ends the whole write in the catch
                        // below.
                        Date d1 = ISO8601Format.parse(values.get(3));
                        Date d2 = ISO8601Format.parse(rowValues.get(3));
                        if (d1.after(d2)) {
                            break;
                        }
                    }
                    rows.add(r, values);
                }
            }

            Date dDatRow;
            List<String> lastRow = null;

            // Rows are sorted by end date, so each day's rows come together. Each day's file is
            // opened without append and so ends up holding only the rows kept in memory for that
            // day.
            if(rows.size() > 0){
                //get file name from today
                String sFileToday = getFileNameResults();
                String sFileRow;
                String sLastFile = null;
                boolean bWriteTitle = true;
                File downloadDir = this.downloadDir;

                if(downloadDir == null)
                    downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                File workingDirectory = new File(downloadDir, "card-scanner");
                CsvFileWriter csvWriter = null;

                //write row by date
                for(List<String> row : rows){
                    // The first row written has the latest end date and is the one reported to the
                    // listener.
                    if(lastRow==null) {
                        lastRow = row;
                    }
                    dDatRow = ISO8601Format.parse(row.get(3));
                    sFileRow = getFileNameResults(dDatRow);
                    // When the day changes, the previous writer is closed and its .tmp file is
                    // renamed over the .csv. The new day's .tmp file is then created from scratch.
                    if(sLastFile == null || !sLastFile.equals(sFileRow)){
                        //change file
                        if(csvWriter!=null){
                            csvWriter.close();
                            File csvFile = new File(workingDirectory, sLastFile);
                            String sFileTmp = new File(workingDirectory, sLastFile + ".tmp").getAbsolutePath();
                            File csvFileTmp = new File(sFileTmp);
                            csvFileTmp.renameTo(csvFile);
                        }
                        //create file and override
                        String sFileRowTmp = new File(workingDirectory, sFileRow + ".tmp").getAbsolutePath();
                        csvWriter = new CsvWriter().openAndGetRawWriter(sFileRowTmp, false);
                        bWriteTitle = true;

                        sLastFile = sFileRow;
                    }

                    // The header is written once per file and names eight columns, including
                    // Image, even for rows that have only seven values.
                    if(bWriteTitle){
                        List<String> titles = new ArrayList<>();
                        titles.add("Timestamp Start");
                        titles.add("Timestamp End");
                        titles.add("Date Start");
                        titles.add("Date End");
                        titles.add("LabelKey");
                        titles.add("ActualValue");
                        titles.add("OccurrencesCount");
                        titles.add("Image");
                        csvWriter.writeRow(titles);

                        bWriteTitle = false;
                    }

                    csvWriter.writeRow(row);

                    // Rows dated on another day than today are dropped from memory once written,
                    // so later cycles rewrite only today's file with them.
                    if(!sFileRow.equals(sFileToday)){
                        validReadsValues.remove(getKeyNumber(row));
                    }
                }

                // The last day's writer is still open after the loop and gets the same close and
                // rename.
                if(csvWriter!=null){
                    csvWriter.close();
                    File csvFile = new File(workingDirectory, sLastFile);
                    String sFileTmp = new File(workingDirectory, sLastFile + ".tmp").getAbsolutePath();
                    File csvFileTmp = new File(sFileTmp);
                    csvFileTmp.renameTo(csvFile);
                }



                bRes = true;
            }

            // Both calls receive the stored row count and the newest written row, even when no row
            // was written this cycle.
            if(listener!=null){
                listener.fileChanged(validReadsValues.size(), lastRow);
                listener.saveRecordOnDB(validReadsValues.size(), lastRow);
            }

        }catch (Exception ex){
            ex.printStackTrace();
        }

        return bRes;
    }


    /**
     * Older write path driven by the labels list. It always uses the public Downloads directory
     * and reloads today's file into the stored map, replacing entries with the same key. It then
     * adds each label as one read and rewrites today's file with the rows that reached the
     * minimum, sorted by start date newest first.
     */
    public boolean tryWriteLabels(){
        boolean bRes = false;

        try {
            if(labels.size() == 0)
                return bRes;

            Log.d(TAG, "START WRITE FILE CSV");

            String sFile = getFileNameResults();
            File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            File workingDirectory = new File(downloadDir, "card-scanner");
            File csvFile = new File(workingDirectory, sFile);



            if(csvFile.exists()){



                CsvReader csvReader = new CsvReader();
                List<List<String>> results = csvReader.readAll(csvFile);

                for(int i=1;i<results.size();i++){
                    List<String> line = results.get(i);
                    validReadsValues.put(line.get(4) + "$" + line.get(5), line);
                }


            }
            //scan tmp values and update or add to main values
            for(LabelTag label : labels){
                String sKey = label.getKeyNumber();
                // Each label is one read: the span is widened on either side and the count goes up
                // by 1. An unseen key gets a new 7-column row with count 1.
                if(validReadsValues.containsKey(sKey)){
                    List<String> values = validReadsValues.get(sKey);
                    long timeStampStart =  Long.parseLong(values.get(0));
                    long timeStampEnd =  Long.parseLong(values.get(1));
                    int totTagCount = Integer.parseInt(values.get(6));

                    if(timeStampStart > label.getTimeStampRead()){
                        values.set(0, ""+label.getTimeStampRead());
                        values.set(2, ISO8601Format.format(new Long(label.getTimeStampRead())));
                    }

                    if(timeStampEnd < label.getTimeStampRead()){
                        values.set(1, ""+label.getTimeStampRead());
                        values.set(3, ISO8601Format.format(new Long(label.getTimeStampRead())));
                    }

                    totTagCount++;
                    values.set(6, ""+totTagCount);


                }else{
                    List<String> values = new ArrayList<>();
                    values.add(""+label.getTimeStampRead());
                    values.add(""+label.getTimeStampRead());
                    values.add(ISO8601Format.format(new Long(label.getTimeStampRead())));
                    values.add(ISO8601Format.format(new Long(label.getTimeStampRead())));
                    values.add(label.getKeyword());
                    values.add(label.getTextNumber().getText());
                    values.add("1");

                    validReadsValues.put(sKey,values);
                }
            }

            //order writable labels

            ArrayList<List<String>> rows = new ArrayList<>();

            String sKey = "";
            for (Iterator<String> it = validReadsValues.keySet().iterator(); it.hasNext();) {
                sKey = it.next();
                List<String> values = validReadsValues.get(sKey);
                boolean bWrite = true;
                // Same rule as in tryWriteLabels2: a keyword-less number also stored under a real
                // keyword is not written.
                if (values.get(4).equals("")) {
                    //this row is a row without keyword
                    String sNumber = values.get(5);
                    for (String sKeys : config.getKeywords()) {
                        if (!sKeys.equals("")) {
                    //skip it when the same number was also read with a keyword
                            String sKeysTmp = sKeys+"$"+sNumber;
                            if (validReadsValues.containsKey(sKeysTmp))
                                bWrite = false;
                        }
                    }
                }
                if(bWrite){
                    int totTagCount = Integer.parseInt(values.get(6));
                    // Rows below the minimum stay in memory but are not written; those that are
                    // written are ordered by column 2, the start date, newest first.
                    if(totTagCount>= config.getWriteOnMinOccurrence()){
                        int r;
                        for (r = 0; r < rows.size(); r++) {
                            List<String> rowValues = rows.get(r);
                            Date d1 = ISO8601Format.parse(values.get(2));
                            Date d2 = ISO8601Format.parse(rowValues.get(2));
                            if (d1.after(d2)) {
                                break;
                            }
                        }
                        rows.add(r, values);
                    }
                }
            }



            if(rows.size() > 0){
                //write values in file
                String sFileTmp = csvFile.getAbsolutePath() + ".tmp";
                CsvFileWriter csvWriter = new CsvWriter().openAndGetRawWriter(sFileTmp,false);
                List<String> titles = new ArrayList<>();
                titles.add("Timstamp Start");
                titles.add("Timstamp End");
                titles.add("Date Start");
                titles.add("Date End");
                titles.add("LabelKey");
                titles.add("ActualValue");
                titles.add("OccurancesCount");
                // The seven titles are put in front of the rows so that a single writeRows call
                // writes the header and the data.
                rows.add(0, titles);
                csvWriter.writeRows(rows);

                csvWriter.close();

                File csvFileTmp = new File(sFileTmp);
                csvFileTmp.renameTo(csvFile);

                bRes = true;



            }

            // Labels are cleared only when no exception was thrown before this point, so a failed
            // write keeps them for the next try.
            labels.clear();


        }catch (Exception ex){
            ex.printStackTrace();
        }

        return bRes;
    }



    /**
     * Name of today's file: the day in yyyyMMdd form followed by ".csv", the same name
     * LoadValidValues reads back.
     */
    private String getFileNameResults(){
        return FileDateFormat.format(new Date())+".csv";
    }

    /**
     * Gives the file a row belongs to, from that row's end date.
     */
    private String getFileNameResults(Date date){
        return FileDateFormat.format(date)+".csv";
    }

    public Config getConfig() {
        return config;

    }
}
