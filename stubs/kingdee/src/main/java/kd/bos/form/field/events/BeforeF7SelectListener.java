// Stand-in of the Kingdee Cosmic platform: hears the opening of a field's F7 list.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent evt);
}
