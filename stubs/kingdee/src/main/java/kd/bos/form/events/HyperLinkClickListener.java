// Stand-in of the Kingdee Cosmic platform: hears hyperlink clicks in a grid or list.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
