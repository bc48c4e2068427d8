/*
 * Keeps a per-apply-number stop flag for backup tasks in the EAFC cache. putCloseFlag writes it
 * with a lifetime of 86400 * 7, and isClosed reports true only when the stored value equals YES,
 * so a running task can poll it to decide whether to stop.
 */
package kd.eafc.fm.utils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.eafc.common.enumz.CacheDbEnum;
import kd.eafc.common.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 备份工具.
 *
 */
public class BackupUtil {

    private static Log logger = LogFactory.getLog(BackupUtil.class);

    private static final String BACKUP_CLOSE = "backup_close_";


    public static boolean isClosed(String applyNo) {
        String closeFlag = CacheHelper.get(CacheDbEnum.EAFC, BACKUP_CLOSE + applyNo);
        // A missing or expired entry reads as null and so counts as not closed.
        if (StringUtils.equals(closeFlag, YES)) {
            logger.info("终止备份任务" + applyNo);
            return true;
        }
        return false;
    }

    /**
     * 设置状态缓存. 缓存7天
     */
    public static void putCloseFlag(String applyNo, String value) {
        CacheHelper.put(CacheDbEnum.EAFC, BACKUP_CLOSE + applyNo, value, 86400 * 7);
    }

    public static final String YES = "1";
    public static final String NO = "0";


}
