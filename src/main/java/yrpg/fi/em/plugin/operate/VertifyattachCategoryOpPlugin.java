/*
 * Adds a validator to the operation that fails a bill when attachment categories required for its
 * expense items have not been uploaded. For each bill, doAction first checks whether any
 * yrpg_attexpense record exists for the bill type. It then reads where the expense item lives from
 * yrpg_matrix_checkitem and collects the item ids from the header or from entry rows. Next it gets
 * the uploaded attachments' category names through the rim FpzsService. Finally it compares these
 * with the required names returned by getAttachCategoryName and reports any that are missing. The
 * comparison is by name, not by id.
 */
package yrpg.fi.em.plugin.operate;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 判断单据上传的附件类型是否包含必传附件类型
 */
public class VertifyattachCategoryOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new VertifyAttachCategoryValidator());
    }

    class VertifyAttachCategoryValidator extends AbstractValidator {
        @Override
        public void validate() {
            // The row context is reset to each bill before that bill is checked.
            RowDataModel rowDataModel = new RowDataModel(entityKey, this.getValidateContext().getSubEntityType());
            for (final ExtendedDataEntity rowDataEntity : getDataEntities()) {
                rowDataModel.setRowContext(rowDataEntity.getDataEntity());
                DynamicObject dataEntity = rowDataEntity.getDataEntity();
                doAction(dataEntity, rowDataEntity);
            }
        }

        private void doAction(DynamicObject dynamicObject, ExtendedDataEntity rowDataEntity) {
            ArrayList<Long> expenseItemArr = new ArrayList<>();
            ArrayList<String> entryCategoryNames = new ArrayList<>();
            String bgType = dynamicObject.getString("yrpg_bgtype.id");
            String billId = dynamicObject.getString("id");
            String billType = dynamicObject.getDataEntityType().getName();
            // Bill types with no requirement records return here, before the matrix lookup, so
            // they never fail for a missing matrix entry.
            if (!validateHasEdit(billType)) {
                return;
            }
            String expenseItemName = "";
            //查询对应表单的费用项目维护
            DynamicObject filedNameDynamic = BusinessDataServiceHelper.loadSingle(
                    "yrpg_matrix_checkitem",
                    "yrpg_expenseitem",
                    new QFilter[]{new QFilter("number", "=", billType)});
            // A requirement record exists but there is no matrix entry giving the expense item
            // field, so the bill fails.
            if(filedNameDynamic==null) {
            	this.addErrorMessage(rowDataEntity, String.format("单据(%s)校验失败!该单据类型未维护[审批矩阵单据属性]表单!", dynamicObject.getString("billno")));
            	return;
            }
            //查询费用项目名称
            expenseItemName = filedNameDynamic.getString("yrpg_expenseitem");
            // 获取表头和分录费用项目
            if (expenseItemName.contains(".")) {
				// A configured value like a.b reads base data field b from every row of entry a.
				// Rows where that field is empty add nothing, and repeated items are kept.
				String[] split = expenseItemName.split("\\.");
				// 分录上获取费用项目
	            for (DynamicObject object : dynamicObject.getDynamicObjectCollection(split[0])) {
	                if (object != null && object.getDynamicObject(split[1]) != null) {
	                    expenseItemArr.add(object.getDynamicObject(split[1]).getLong("id"));
	                }
	            }
			} else {
				// 表头上获取费用项目
				if (dynamicObject.getDynamicObject(expenseItemName) != null) {
					// Without a dot, the value names a single base data field on the bill header.
					expenseItemArr.add(dynamicObject.getDynamicObject(expenseItemName).getLong("id"));
	            }
			}
            //查询单据附件
            HashMap<Object, Object> param = new HashMap<>();
            param.put("billId", billId);
            param.put("entityId", billType);
            // The service receives the bill id and entity name. Its result's "data" array holds
            // objects whose attachId points into rim_attach.
            JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryAttach", new Object[]{param});
            JSONArray attaches = result.getJSONArray("data");
            if(!CollectionUtils.isEmpty(attaches)){
                for (int i = 0; i < attaches.size(); i++) {
                    JSONObject jsonObject = attaches.getJSONObject(i);
                    if(!ObjectUtils.isEmpty(jsonObject)){
                        if(jsonObject.containsKey("attachId")){
                            // An attachId of 0 is skipped. Every other id costs one rim_attach
                            // query and one bdm_attach_type load, and the category's name is what
                            // gets stored.
                            if(jsonObject.getLong("attachId")!= 0L){
                                QFilter idFilter = new QFilter("id","=",jsonObject.getLong("attachId"));
                                DynamicObject collection = QueryServiceHelper.queryOne(
                                        "rim_attach",
                                        "attach_category",
                                        new QFilter[]{idFilter});
                                if(collection!=null && collection.get("attach_category")!=null) {
                                    DynamicObject object = BusinessDataServiceHelper.loadSingle(collection.get("attach_category"),"bdm_attach_type","name");
                                    if(object!=null) {
                                        entryCategoryNames.add(object.getString("name"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
            //查询对应费用项目的附件要求维护
            ArrayList<String> attachCategoryNames = getAttachCategoryName(bgType, expenseItemArr, dynamicObject.getDataEntityType().getName());
            ArrayList<String> missTypeNames = new ArrayList<>();
            for (String categoryName : attachCategoryNames) {
                // The empty branch means this category was uploaded. Example: required [A, B] and
                // uploaded [A] leaves B missing. A name required by several records appears that
                // many times in the list.
                if(entryCategoryNames.contains(categoryName)) {
                }else {
                    missTypeNames.add(categoryName);
                }
            }
            if(missTypeNames.size()>0) {
            	// All missing names are joined with commas into a single error for the bill.
            	this.addErrorMessage(rowDataEntity, String.format("单据(%s)校验必传附件失败!必传附件类型("+String.join(",",missTypeNames)+")未传", dynamicObject.getString("billno")));
            }
        }

        // 根据费用项目、单据类型、事业部获取属性基础资料的必传附件类型名称
        private ArrayList<String> getAttachCategoryName(String bgType,ArrayList<Long> expenseItemArr,String billType) {
            ArrayList<String> attachCategoryNames = new ArrayList<>(); //必传附件类型
            // With no expense items found, the list stays empty and the bill passes.
            if (expenseItemArr.size() > 0) {
                // 查询附件要求维护
                QFilter qFilter = new QFilter("yrpg_expenseitem.id", "in", expenseItemArr).and(new QFilter("yrpg_billtype.number", "=", billType));
                // When the bill has a group id, only records for that group count. Otherwise
                // groups named 内线 and 外线 are excluded. bgType must parse as a long.
                if (!StringUtils.isEmpty(bgType)) {
                    qFilter.and("group.id", "=", Long.valueOf(bgType));
                } else {
                    qFilter.and("group.name", "!=", "内线").and("group.name", "!=", "外线");
                }
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("yrpg_attexpense",
                        "yrpg_attach_type,yrpg_attach_type_must",
                        qFilter.toArray());
                //维护的必传附件类型名称
                for(DynamicObject dynamicObject: dynamicObjects) {
                	for(DynamicObject object: dynamicObject.getDynamicObjectCollection("yrpg_attach_type_must")) {
                		// Each row of this multi-select field holds one required attachment type
                		// in fbasedataid.
                		DynamicObject fbasedataid = object.getDynamicObject("fbasedataid");
                		attachCategoryNames.add(fbasedataid.getString("name"));
                	}
                }
            }
            return attachCategoryNames;
        }
        
        //验证维护了附件要求
        private Boolean validateHasEdit(String billType) {
            // Only the bill type is matched here. Expense items and group are ignored, so any
            // record for the type lets validation continue.
            QFilter qFilter = new QFilter("yrpg_billtype.number", "=", billType);
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("yrpg_attexpense",
                    "id",
                    qFilter.toArray());
            if (dynamicObjects != null && dynamicObjects.length != 0) {
                return true;
            }
            return false;
        }
    }
}
