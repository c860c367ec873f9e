// Stand-in of the Kingdee Cosmic platform: an error of the trip integration.
package kd.fi.er.business.trip.exception;

import kd.bos.exception.KDBizException;

public class TripException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TripException(String message) {
        super(message);
    }
}
