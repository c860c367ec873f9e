// Stand-in of the Kingdee Cosmic platform: one call to a trip supplier, as logged (status A success, B failure).
package kd.fi.er.business.trip.model;

public class TripSyncLogParam {

    private String billid;
    private String billno;
    private String requesturl;
    private Object requestdata;
    private String responsedata;
    private String status;

    public String getBillid() {
        return billid;
    }

    public void setBillid(String billid) {
        this.billid = billid;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getRequesturl() {
        return requesturl;
    }

    public void setRequesturl(String requesturl) {
        this.requesturl = requesturl;
    }

    public Object getRequestdata() {
        return requestdata;
    }

    public void setRequestdata(Object requestdata) {
        this.requestdata = requestdata;
    }

    public String getResponsedata() {
        return responsedata;
    }

    public void setResponsedata(String responsedata) {
        this.responsedata = responsedata;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
