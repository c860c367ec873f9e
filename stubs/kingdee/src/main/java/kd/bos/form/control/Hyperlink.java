// Stand-in of the Kingdee Cosmic platform: a hyperlink control; its text and URL are kept for the view.
package kd.bos.form.control;

public class Hyperlink extends Control {

    private String text;
    private String url;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
