/*
 * Runs as a scheduled job that syncs organizations to the trip platform only when the trip
 * provider checked by isEnbleServer is enabled; otherwise it only logs an info line. When enabled,
 * it gets the "TTripService" implementation from the trip service factory and calls its
 * organization sync.
 */
package yrpg.fi.em.plugin.task;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.fi.er.business.servicehelper.TripExpenseItemServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class PushOrgToHlyTask extends AbstractTask {

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        Boolean isEnble = TripCommonUtil.isEnbleServer("HUILIANYI");
        if(!isEnble){
            TripExpenseItemServiceHelper.logger.info("商旅集成,汇联易服务商未启用,调度任务未执行");
        }else{
            TripExpenseItemServiceHelper.logger.info("商旅集成,汇联易人员或组织,开始执行费用商旅同步组织到差旅壹号调度任务---ChaiLvYiHaoSyncDept");
            // Any exception from the service lookup or from the sync is caught and logged as an
            // error, so the job ends normally either way.
            try{
                ITripService ttripService = TripServiceFactory.getTripService("TTripService");
                ttripService.synOrgToTrip();
                TripExpenseItemServiceHelper.logger.info("商旅集成,差旅壹号人员或组织,费用商旅同步组织到差旅壹号调度任务执行成功---ChaiLvYiHaoSyncDept");
            } catch (Exception e) {
                TripExpenseItemServiceHelper.logger.error("商旅集成,差旅壹号人员或组织,费用商旅同步组织到差旅壹号调度任务执行失败:",e);
            }
        }
    }
}
