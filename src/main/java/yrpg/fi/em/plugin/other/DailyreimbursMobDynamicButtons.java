/*
 * Customises the buttons on the mobile approval page for daily reimbursements around one button
 * title, which is read from a system property. When the button-setting event arrives, customEvent
 * caches the matching button's key against that title, takes the button out of any dropdown, moves
 * it to the third slot of each group, and caches a string of the affected keys. onGetControl
 * attaches click listeners to controls whose keys occur in that string. click then looks the
 * pressed key up in the page cache and runs either image review or the circulation user picker
 * through showUserF7PageByType.
 */
package yrpg.fi.em.plugin.other;

import com.alibaba.csp.sentinel.util.StringUtil;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Button;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.UserEdit;
import kd.bos.list.events.DataSelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.workflow.engine.WfConfigurationUtil;
import kd.bos.workflow.engine.task.TaskUtils;
import kd.bos.workflow.taskcenter.plugin.ApprovalPluginNew;
import kd.bos.workflow.taskcenter.plugin.util.ApprovalPluginUtil;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSetting;
import kd.bos.workflow.taskcenter.plugin.validate.ApprovalButtonSettingCustomEvent;

/**
 * @Description 日常报销单 移动端根据可配置函数动态修改按钮
 */
public class DailyreimbursMobDynamicButtons extends ApprovalPluginNew {

    /**
     * Read once when the plugin instance is created. When the property is unset or empty,
     * customEvent returns at once, and click never finds a cached title that matches.
     */
    private String buttonname = System.getProperty("yrpg.wfs.wf.buttonname");
    @Override
    public void customEvent(CustomEventArgs e) {
        if (StringUtil.isEmpty(buttonname)) {
            return;
        }

        // Only this event type with this exact key carries the button map, so every other custom
        // event passes through untouched.
        if (null != e && e instanceof ApprovalButtonSettingCustomEvent) {
            if ("approvalbuttonsettingcustomevent".equals(e.getKey())) {
                ApprovalButtonSettingCustomEvent event = (ApprovalButtonSettingCustomEvent)e;
                Map<String, List<ApprovalButtonSetting>> map = event.getButtonSettingMap();
                for (String key : map.keySet()) {
                    List<ApprovalButtonSetting> approvalButtonSettings = (List)map.get(key);
                    //buttonnameList保存的是将要被取出的按钮集合
                    List<ApprovalButtonSetting> buttonnameList = (List)approvalButtonSettings.stream().filter((a) -> {
                        return ((ApprovalButtonSetting)a).getTitle().toString().equals(this.buttonname);
                    }).collect(Collectors.toList());
                    // Each group must hold exactly one button with the configured title. If any
                    // group has none or several, the whole method returns here, so nothing is
                    // moved and no key string is cached for this event.
                    if (buttonnameList.size() != 1) {
                        return;
                    }

                    //approvalButtonSetting保存的是将要被取出的按钮单个实体
                    ApprovalButtonSetting approvalButtonSetting = (ApprovalButtonSetting)buttonnameList.get(0);
                    String key_approval = approvalButtonSetting.getKey();
                    // Maps the button key to the title so click can later recognise a press on
                    // this button by its key.
                    this.getPageCache().put(key_approval,this.buttonname);
                }



                // In the second pass over every group, each title is rebuilt as a LocaleString
                // from its current locale value, and the parent key of every dropdown item is
                // recorded.
                Iterator<Map.Entry<String, List<ApprovalButtonSetting>>> ite = map.entrySet().iterator();
                Map.Entry<String, List<ApprovalButtonSetting>> entry = null;
                List<ApprovalButtonSetting> settings = null;
                ApprovalButtonSetting setting = null;
                StringBuilder keys = new StringBuilder();

                while(ite.hasNext()) {
                    entry = (Map.Entry)ite.next();
                    settings = (List)entry.getValue();

                    for(int i = 0; i < settings.size(); ++i) {
                        setting = (ApprovalButtonSetting)settings.get(i);
                        String Title = setting.getTitle().getLocaleValue();
                        setting.setTitle(new LocaleString(Title));
                        if (setting.isDropdownItem()) {
                            keys.append(setting.getParentKey()).append(",");
                            // The configured button is taken out of its dropdown and shown as a
                            // plain black-on-white button, and its own key is appended with no
                            // trailing comma. For example, a parent P holding X and then the
                            // configured Y gives "P,P,Y".
                            if (this.buttonname != null  && !this.buttonname.isEmpty() && Title.equals(this.buttonname)) {
                                setting.setDropdownItem(false);
                                keys.append(setting.getKey());
                                setting.setForeColor("#000000");
                                setting.setBackColor("#FFFFFF");
                            }
                        }
                    }
                }

                // In the third pass, each group's configured button is removed and reinserted at
                // index 2, or at the end when fewer than two buttons remain. For example,
                // [Y,A,B,C] becomes [A,B,Y,C], and [A,Y] becomes [A] and then [A,Y] at index
                // min(2,1)=1.
                ApprovalButtonSetting button = null;
                for (String key:map.keySet()) {
                    List<ApprovalButtonSetting> approvalButtonSettings = (List)map.get(key);
                    for (ApprovalButtonSetting approvalButtonSetting:approvalButtonSettings) {
                        if (approvalButtonSetting.getTitle().toString().equals(this.buttonname)) {
                            //button为将要被移动至第三个位置的按钮实体
                            button = approvalButtonSetting;
                            //移除原本处于当前位置的按钮
                            approvalButtonSettings.remove(approvalButtonSetting);
                            // Leaving the for-each right after the removal means the iterator is
                            // not advanced over the changed list.
                            break;
                        }
                    }
                    approvalButtonSettings.add(Math.min(2, approvalButtonSettings.size()), button);
                }

                // Writes the reordered map back and marks the event as modified. The key string is
                // cached for onGetControl to read when controls are built.
                event.setButtonSettingMap(map);


                this.getPageCache().put("approvalButtonSetting", keys.toString());
                event.setModified(true);
            }
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        // Listeners are attached only when the control key is a substring of the cached key
        // string. If no control exists yet for that key, a new Button is created and set on the
        // event, so that both clicks and dropdown item clicks reach this plugin.
        if (null != e) {
            String key = e.getKey();
            String btnkeys = (String)this.getPageCache().get("approvalButtonSetting");
            if (null != btnkeys && btnkeys.contains(key)) {
                Button btn = (Button)e.getControl();
                if (null == btn) {
                    btn = new Button();
                    btn.setKey(e.getKey());
                    e.setControl(btn);
                }

                btn.addClickListener(this);
                btn.addItemClickListener(this);
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        // The key is lowercased before the cache lookup, and only a cached title equal to the
        // configured one passes the check below.
        String key = btn.getKey().toLowerCase();
        String buyKeBbuttonName = this.getPageCache().get(key);
        if (buyKeBbuttonName != null && buyKeBbuttonName.equals(buttonname)){
            // Only two title values lead to an action. One opens the extension page for image
            // review. The other opens the circulation user picker marked as coming from the main
            // page, with a close callback of the same name.
            if (buyKeBbuttonName.equals("影像查看")) {
                super.showExtenBtns("imagereview");
            }
            if (buyKeBbuttonName.equals("传阅")) {
                CloseCallBack callBack = new CloseCallBack(this, "showUserF7PageFromMain");
                this.showUserF7PageByType("audittype_circulation", WfConfigurationUtil.getCirculationName(), "showUserF7PageFromMain", null, callBack);
            }
        }


    }

    /**
     * Opens the user selection control for the given action type. Circulation skips the suspension
     * check. Every other type reads the task id cached under "taskid" and, when that task is
     * suspended, shows an error notification instead of the picker.
     */
    protected void showUserF7PageByType(String type, String title, String fromWherePage, List<Object> selectedUserIds, CloseCallBack callBack) {
        String taskId = (String)this.getPageCache().get("taskid");
        if (!"audittype_circulation".equals(type) && TaskUtils.isTaskSuspended(Long.valueOf(taskId))) {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("该任务为挂起状态，不能%s，请稍后再试或联系管理员解决。", "ApprovalPageMobPlugin_43", "bos-wf-formplugin", new Object[0]), title));
        } else {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            this.logger.info("showUserF7PageByType--customParams:          " + customParams);
            UserEdit userEdit = (UserEdit)this.getView().getControl("userf7control");
            this.logger.info("showUserF7PageByType--userEdit:          " + userEdit);
            boolean isMultiple = false;
            // Circulation, approve and coordinate allow several users to be picked. The listener
            // below repeats the same rule, so each select event gets the matching flag.
            if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type)) {
                isMultiple = true;
            }

            userEdit.setUserF7MultipleSelect(isMultiple);
            Consumer<DataSelectEvent> dataSelectEventListener = new Consumer<DataSelectEvent>() {
                public void accept(DataSelectEvent t) {
                    boolean isMultiple = false;
                    if ("audittype_circulation".equals(type) || "approve".equals(type) || "audittype_coordinate".equals(type)) {
                        isMultiple = true;
                    }

                    t.setMultiple(isMultiple);
                    DailyreimbursMobDynamicButtons.this.logger.info("showUserF7PageByType--dataSelectEventListener:          " + isMultiple);
                    // Users are preselected only when the picker is opened from the detail page.
                    // Approve uses the ids passed in. Other types split the returnDataUserId of
                    // the first nextNodeMapList entry in the cached dataItems JSON, so "11,12"
                    // becomes ["11","12"]. click passes the main-page marker, so this branch is
                    // not taken from there.
                    if ("showUserF7PageFromDetail".equals(fromWherePage)) {
                        List<Object> selectedValues = null;
                        if ("approve".equals(type)) {
                            selectedValues = selectedUserIds;
                        } else {
                            Map<String, Object> customParam = (Map)SerializationUtils.fromJsonString(DailyreimbursMobDynamicButtons.this.getPageCache().get("dataItems"), Map.class);
                            List<Map<String, Object>> returnDataList = (List)customParam.get("nextNodeMapList");
                            Map<String, Object> returnData = (Map)returnDataList.get(0);
                            String selectOpenIds = returnData.get("returnDataUserId").toString();
                            Object[] openIds = selectOpenIds.split(",");
                            selectedValues = Arrays.asList(openIds);
                        }

                        t.setSelectedValues((List)selectedValues);
                    }

                    t.setCloseCallBack(callBack);
                }
            };
            userEdit.addDataSelectEventListener(dataSelectEventListener);
            // Records the picker's type, title and origin in the page cache, together with an open
            // flag, before the picker is shown.
            this.getPageCache().put("showPageType", type);
            this.getPageCache().put("showPageTitle", title);
            this.getPageCache().put("showUserF7Page", "true");
            this.getPageCache().put("showUserF7PageFromWhere", fromWherePage);
            userEdit.setMustInput(true);
            // Person filters are applied only for transfer, circulation and coordinate, and only
            // when the returned list is non-empty.
            if ("auditType_transfer".equals(type) || "audittype_circulation".equals(type) || "audittype_coordinate".equals(type)) {
                List<QFilter> qFilters = ApprovalPluginUtil.addPersonFiltersCustomEvent(this.getView(), null);
                if (null != qFilters && !qFilters.isEmpty()) {
                    userEdit.setQFilters(qFilters);
                }
            }

            userEdit.showDataSelect();
        }
    }

}
