// Stand-in of the Kingdee Cosmic platform: amount recalculation on the trip reimbursement form.
package kd.fi.er.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import standin.Values;

public final class AmountChangeUtil {

    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private AmountChangeUtil() {
    }

    /** tripentry.entryentity row: taxamount = orientryamount * taxrate / (100 + taxrate) (0 without tax); price = amount - tax. */
    public static void updateTaxAmount(IFormView view, int row, int parentRow, boolean hasTax) {
        IDataModel model = view.getModel();
        BigDecimal amount = Values.toDecimal(model.getValue("orientryamount", row, parentRow));
        BigDecimal rate = Values.toDecimal(model.getValue("taxrate", row, parentRow));
        BigDecimal tax = hasTax ? amount.multiply(rate).divide(HUNDRED.add(rate), 2, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        model.setValue("taxamount", tax, row, parentRow);
        model.setValue("price", amount.subtract(tax), row, parentRow);
    }

    /** tripentry row's tripamount = sum of its entryentity orientryamount; head expenseamount = sum of tripamount. */
    public static void updateTripEntryAndHeadAmount(IFormView view, IDataModel model, int parentRow) {
        DynamicObject trip = model.getEntryRowEntity("tripentry", parentRow);
        BigDecimal tripAmount = BigDecimal.ZERO;
        for (int i = 0; i < trip.getDynamicObjectCollection("entryentity").size(); i++) {
            tripAmount = tripAmount.add(Values.toDecimal(model.getValue("orientryamount", i, parentRow)));
        }
        model.setValue("tripamount", tripAmount, parentRow);
        BigDecimal total = BigDecimal.ZERO;
        for (int i = 0; i < model.getEntryRowCount("tripentry"); i++) {
            total = total.add(Values.toDecimal(model.getValue("tripamount", i)));
        }
        model.setValue("expenseamount", total);
    }

    /** accountentry row: receiveamount = orireceiveamount * accexchangerate (1 when not set). */
    public static void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        Object rate = model.getValue("accexchangerate", rowIndex);
        BigDecimal amount = Values.toDecimal(propValue).multiply(rate == null ? BigDecimal.ONE : Values.toDecimal(rate));
        model.setValue("receiveamount", amount, rowIndex);
    }
}
