// Stand-in of the Kingdee Cosmic platform: a train order (er_trainbill).
package kd.fi.er.business.trip.model;

public class TrainOrderModel extends AbstractOrderModel {

    public void setTrainseat(String trainseat) {
        props.put("trainseat", trainseat);
    }
}
