/*
 * Holds one recognised label: an ML Kit text block for the number, another for the keyword, the
 * keyword string, an optional image file name and the creation time in epoch milliseconds.
 * getKeyNumber joins the keyword and the number block's text with '$', so keyword "LOT" and number
 * "42" give "LOT$42". Both getKeyNumber and toString dereference the number block, so it must be
 * non-null.
 */
package com.renlara.camera.java.textdetector;

import com.google.mlkit.vision.text.Text;

public class LabelTag implements Cloneable{
    private Text.TextBlock textKeyword;
    private Text.TextBlock textNumber;
    private String keyword;
    private String fileImage;
    private long timeStampRead = 0;

    public LabelTag(String keyword, Text.TextBlock textNumber, Text.TextBlock textKeyword) {
        this.keyword = keyword;
        this.textNumber = textNumber;
        this.textKeyword = textKeyword;

        // The read time is fixed at construction, and no setter changes it.
        this.timeStampRead = System.currentTimeMillis();

    }

    public long getTimeStampRead() {
        return timeStampRead;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getKeyNumber() {
        return keyword + "$" + this.textNumber.getText();
    }

    public Text.TextBlock getTextKeyword() {
        return textKeyword;
    }

    public Text.TextBlock getTextNumber() {
        return textNumber;
    }

    public String getFileImage() {
        return fileImage;
    }

    public void setFileImage(String fileImage) {
        this.fileImage = fileImage;
    }



    /**
     * Describes only the number block: its text, its bounding box and the box centre as x,y; the
     * keyword is not printed.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[LabelTag");
        sb.append(" ");
        sb.append("{");
        sb.append(" ,");
        sb.append(" Number=");
        sb.append(textNumber.getText());
        sb.append(", Rect=");
        sb.append(textNumber.getBoundingBox().toString());
        sb.append(", Center=");
        sb.append(textNumber.getBoundingBox().centerX());
        sb.append(",");
        sb.append(textNumber.getBoundingBox().centerY());
        sb.append(" ");
        sb.append("}");
        sb.append("]");
        return sb.toString();
    }
}
