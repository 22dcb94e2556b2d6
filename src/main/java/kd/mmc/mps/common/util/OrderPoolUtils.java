package kd.mmc.mps.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 订单池工具类
 */
public class OrderPoolUtils {

    private OrderPoolUtils() {
    }

    /**
     * 按物料生产信息补充订单的生产属性: 生产信息有且订单池模型也有的字段
     */
    public static void fillMaterialProductProps(List<DynamicObject> orders) {
        Set<Long> materialIds = orders.stream().map(o -> o.getLong("material.id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> mftInfos = new HashMap<>();
        for (DynamicObject mftInfo : BusinessDataServiceHelper.load("bd_materialmanufacture", "",
                new QFilter("material", "in", materialIds).toArray())) {
            mftInfos.put(mftInfo.getLong("material.id"), mftInfo);
        }
        for (DynamicObject order : orders) {
            DynamicObject mftInfo = mftInfos.get(order.getLong("material.id"));
            if (mftInfo == null) {
                continue;
            }
            DynamicObjectType orderType = order.getDataEntityType();
            for (IDataEntityProperty prop : mftInfo.getDataEntityType().getProperties()) {
                String name = prop.getName();
                if (!"id".equals(name) && !"material".equals(name) && orderType.getProperty(name) != null) {
                    order.set(name, mftInfo.get(name));
                }
            }
        }
    }

    public static Map<String, Boolean> buildNeedRunStepsMap(DynamicObject runPlan) {
        throw new UnsupportedOperationException("issue 4");
    }

    public static void recoverStaleRunStatus(DynamicObject runPlan) {
        throw new UnsupportedOperationException("issue 4");
    }
}
