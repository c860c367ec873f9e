// Stand-in of the Kingdee Cosmic platform: a print job: its page, language, output type and tasks.
package kd.bos.print.api;

import java.util.List;

public class PrintWork {

    private String pageId;
    private String printLang;
    private String expType;
    private List<PrintTask> taskList;

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public String getPrintLang() {
        return printLang;
    }

    public void setPrintLang(String printLang) {
        this.printLang = printLang;
    }

    public String getExpType() {
        return expType;
    }

    public void setExpType(String expType) {
        this.expType = expType;
    }

    public List<PrintTask> getTaskList() {
        return taskList;
    }

    public void setTaskList(List<PrintTask> taskList) {
        this.taskList = taskList;
    }
}
