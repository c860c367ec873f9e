/*
 * Exposes a POST endpoint that turns an AES-encrypted login code into its payload, accepting each
 * code only once within a time window. The decrypted text must be "payload-timestamp", where the
 * timestamp is epoch milliseconds; the code is rejected if it is malformed, or if the window after
 * the timestamp has passed. Accepted codes are recorded in a distributed cache, so a repeat within
 * the window is refused.
 */
package yrpg.fi.em.plugin.other.webapi;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import javax.validation.Valid;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.fi.bcm.common.util.AESUtil;

/**
 * 【对外提供】统一入口API
 */

@ApiController(value = "CommonBill", desc = "统一url入口")
public class LoginCodeCallbacksApi {
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
    /**
     * Used both as the validity window after the timestamp and as the cache lifetime of the
     * used-code marker, so a marker lasts at least as long as the code could be accepted.
     */
    private static final int EXPIRATION_TIME = 600;//10分钟，单位是秒
    private static final String padding = System.getProperty("yrpg.fi.em.singlesignonhly.padding");
    private static final String INIT_VECTOR = System.getProperty("yrpg.fi.em.singlesignonhly.vi");

    @ApiPostMapping("loginCodeCallbacks")
    public CustomApiResult<Object> paymentProcessingCallbacks(@Valid @ApiParam("入口参数")String code) throws Exception {

        // 解密
        String decrypted = AESUtil.decrypt(code);
        DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

        String response = "";

        // A payload containing its own "-" gives more than two parts and is rejected as invalid.
        String[] parts = decrypted.split("-");
        if( parts.length != 2 ){
            return CustomApiResult.fail("0001", "无效的加密数据!");
        }
        response = parts[0];
        String expirationTimestamp = parts[1];

        boolean expired;
        try {
            expired = isExpired(expirationTimestamp);
        } catch (NumberFormatException e) {
            return CustomApiResult.fail("0001", "无效的加密数据!");
        }
        if (expired) {
            return CustomApiResult.fail("0001", "登录码已过期!");
        }
        // The key includes the full decrypted text, so two codes with the same payload but
        // different timestamps are tracked separately.
        String usedKey = "loginCodeCallbacks_" + decrypted;
        if (cache.get(usedKey) != null) {
            return CustomApiResult.fail("0001", "登录码已使用!");
        }
        cache.put(usedKey, "1", EXPIRATION_TIME);

        return CustomApiResult.success(response);
    }

    /**
     * With a timestamp of 1,000,000 ms the code stays valid until 1,600,000 ms; a non-numeric
     * timestamp throws NumberFormatException, which the caller reports as invalid data.
     */
    private static boolean isExpired(String expirationTimestamp) {
        LocalDateTime now = LocalDateTime.now();

        Instant instant = Instant.ofEpochMilli(Long.parseLong(expirationTimestamp));

        // 将UTC时间转换为本地时间
        LocalDateTime expirationTime = LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
        // 增加10分钟
        LocalDateTime localDateTime = expirationTime.plusSeconds(EXPIRATION_TIME);
        return now.isAfter(localDateTime);
    }
}
