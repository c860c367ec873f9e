// Stand-in of the Kingdee Cosmic platform (host side): runs an operation's plug-ins through the platform's events in order.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.plugin.args.RollbackOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidationErrorInfo;

/**
 * The operation's events and validators run in memory against Store rather than a database; the
 * save, status and delete work happens in perform, and a failure inside the transaction events is
 * undone by putting back copies of the stored bills taken before beginOperationTransaction, not by
 * a database rollback.
 */
public final class Operations {

    /** Plug-ins by "entity#operation", as the platform's metadata binds them. */
    private static final Map<String, List<Class<? extends AbstractOperationServicePlugIn>>> PLUGINS = new LinkedHashMap<>();
    /** The last plug-ins created, for a test to read. */
    private static final List<AbstractOperationServicePlugIn> LAST = new ArrayList<>();

    private Operations() {
    }

    @SafeVarargs
    public static synchronized void register(String entityName, String operationKey,
                                             Class<? extends AbstractOperationServicePlugIn>... plugins) {
        PLUGINS.computeIfAbsent(entityName + "#" + operationKey, k -> new ArrayList<>()).addAll(Arrays.asList(plugins));
    }

    public static synchronized void clear() {
        PLUGINS.clear();
    }

    public static List<AbstractOperationServicePlugIn> lastPlugins() {
        return LAST;
    }

    public static DynamicObject[] loadAll(String entityName, Object[] pks) {
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entityName, pk);
            if (bill != null) {
                bills.add(bill);
            }
        }
        return bills.toArray(new DynamicObject[0]);
    }

    /** Runs the operation on the bills with the plug-ins registered for it. */
    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] bills, OperateOption option) {
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (Class<? extends AbstractOperationServicePlugIn> type
                : PLUGINS.getOrDefault(entityName + "#" + operationKey, new ArrayList<>())) {
            try {
                plugins.add(type.getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return execute(operationKey, entityName, bills, option, plugins);
    }

    /** Runs the operation on the bills with the given plug-in instances. */
    public static OperationResult execute(String operationKey, String entityName, DynamicObject[] bills,
                                          OperateOption option, List<AbstractOperationServicePlugIn> plugins) {
        OperationResult result = new OperationResult();
        MainEntityType type = Store.type(entityName);
        OperateOption opt = option == null ? OperateOption.create() : option;
        LAST.clear();
        LAST.addAll(plugins);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.setContext(type, operationKey, opt, result);
        }
        for (AbstractOperationServicePlugIn p : plugins) {
            p.initialize(new InitOperationArgs(operationKey));
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onPreparePropertys(prepare);
        }
        DynamicObject[] current = validate(operationKey, entityName, bills, opt, plugins, result, type);
        if (current.length == 0 && bills.length > 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, current);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.beforeExecuteOperationTransaction(before);
            if (before.isCancel()) {
                result.setSuccess(false);
                result.setMessage(before.getCancelMessage());
                return result;
            }
        }
        current = before.getDataEntities();
        Map<DynamicObject, DynamicObject> saved = new LinkedHashMap<>();
        for (DynamicObject bill : current) {
            DynamicObject old = Store.stored(entityName, bill.getPkValue());
            saved.put(bill, old == null ? null : Store.copy(old));
        }
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, current);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beginOperationTransaction(begin);
            }
            current = begin.getDataEntities();
            perform(operationKey, entityName, current);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, current);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.endOperationTransaction(end);
            }
        } catch (RuntimeException e) {
            RollbackOperationArgs rollback = new RollbackOperationArgs(operationKey, current);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.rollbackOperation(rollback);
            }
            for (Map.Entry<DynamicObject, DynamicObject> old : saved.entrySet()) {
                Store.delete(entityName, old.getKey().getPkValue());
                if (old.getValue() != null) {
                    Store.save(old.getValue());
                }
            }
            throw e;
        }
        for (DynamicObject bill : current) {
            result.getSuccessPkIds().add(bill.getPkValue());
            result.getBillNos().put(bill.getPkValue(), bill.getString("billno"));
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, current);
        for (AbstractOperationServicePlugIn p : plugins) {
            p.afterExecuteOperationTransaction(after);
        }
        return result;
    }

    /** Runs the validators the plug-ins add; bills with an error drop out. */
    private static DynamicObject[] validate(String operationKey, String entityName, DynamicObject[] bills,
                                            OperateOption option, List<AbstractOperationServicePlugIn> plugins,
                                            OperationResult result, MainEntityType type) {
        AddValidatorsEventArgs add = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn p : plugins) {
            p.onAddValidators(add);
        }
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : add.getValidators()) {
            List<ExtendedDataEntity> entities = new ArrayList<>();
            for (int i = 0; i < bills.length; i++) {
                if (!failed.contains(i)) {
                    entities.add(new ExtendedDataEntity(bills[i], i));
                }
            }
            v.setEntityKey(entityName);
            v.setOperateKey(operationKey);
            v.setOption(option);
            v.setValidateContext(new ValidateContext(type));
            v.setDataEntities(entities.toArray(new ExtendedDataEntity[0]));
            v.initialize();
            v.validate();
            for (OperateErrorInfo info : v.getValidateResult().getAllErrorInfo()) {
                if (info.getLevel() != ErrorLevel.Warning) {
                    failed.add(((ValidationErrorInfo) info).getDataEntityIndex());
                }
            }
            result.getValidateResult().addValidateError(v.getValidateResult());
        }
        List<DynamicObject> passed = new ArrayList<>();
        for (int i = 0; i < bills.length; i++) {
            if (!failed.contains(i)) {
                passed.add(bills[i]);
            }
        }
        return passed.toArray(new DynamicObject[0]);
    }

    /** The platform's own work for its standard operations: save, status changes, delete. */
    private static void perform(String operationKey, String entityName, DynamicObject[] bills) {
        String status;
        switch (operationKey) {
            case "save":
                status = null;
                break;
            case "submit":
                status = "B";
                break;
            case "audit":
                status = "C";
                break;
            case "unsubmit":
            case "unaudit":
                status = "A";
                break;
            case "delete":
                for (DynamicObject bill : bills) {
                    Store.delete(entityName, bill.getPkValue());
                }
                return;
            // Operation keys other than save, submit, audit, unsubmit, unaudit and delete write
            // nothing to the Store here, so only the plug-ins act for them.
            default:
                return;
        }
        for (DynamicObject bill : bills) {
            if (status != null) {
                bill.set(bill.containsProperty("billstatus") || !bill.containsProperty("status") ? "billstatus" : "status", status);
            }
            Store.save(bill);
        }
    }
}
