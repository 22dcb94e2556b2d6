package kd.mmc.mps.common.helper;

import java.util.List;
import java.util.Map;

/**
 * 变更日志工具
 */
public class ChangeLogHelper {

    private ChangeLogHelper() {
    }

    public static Map<String, Map<String, List<String>>> getLogFields4XBill(Long billId, Object xBillId, String billEntity) {
        throw new UnsupportedOperationException("issue 7");
    }
}
