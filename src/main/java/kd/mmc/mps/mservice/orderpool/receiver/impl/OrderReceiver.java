/*
 * Creates order-pool records from configured data sources. receiveAll reads the resource-register
 * configuration for the order-pool entity, collects the distinct data source ids and passes them
 * to receive. receive fetches each source's data set and loads the order-pool records already made
 * from the same source bills. It builds a new record only for source rows whose bill and entry
 * pair has no record yet. All new records from every source get material production properties
 * filled in and are saved together, then returned.
 */
package kd.mmc.mps.mservice.orderpool.receiver.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.mps.common.util.OrderPoolUtils;
import kd.mmc.mps.mservice.api.orderpool.receiver.IOrderReceiver;
import kd.mpscmm.msplan.mservice.service.datafetch.util.DataSourceFetchDataUtil;

/**
 * description : 订单接收器
 *
 */
public class OrderReceiver implements IOrderReceiver {

    private static final String TARGET_ENTITY_NUMBER = "mps_orderpoolmodel";
    private static final String REGISTER_ENTITY_NUMBER = "mrp_resourceregister_cf";
    private static final String FIELD_ORDER_NO = "orderno";
    private static final String FIELD_ORDER_SEQ = "orderseq";
    private static final String FIELD_BUSINESS_ENTITY = "businessentity";
    private static final String FIELD_ID = "id";
    /**
     * 接收订单支持指定数据源
     *
     * @param dataSourceIds 指定数据源ID
     * @return 接收的订单数据
     */
    @Override
    public List<DynamicObject> receive(Set<Long> dataSourceIds) {
        // Null or empty input returns an empty immutable list, so nothing is fetched or saved.
        if (dataSourceIds == null || dataSourceIds.isEmpty()) {
            return Collections.emptyList();
        }

        List<DynamicObject> processedOrders = new ArrayList<>();

        for (Long dataSourceId : dataSourceIds) {
            DataSet sourceDataSet = DataSourceFetchDataUtil.getDataSetByModel(dataSourceId, null);
            // A source that yields no data set is skipped, and the remaining sources are still
            // processed.
            if (sourceDataSet == null) {
                continue;
            }

            // 复制数据集, 供后续再次遍历
            DataSet copy = sourceDataSet.copy();
            // This metadata is reused by setData for every row of the copy, so column positions
            // and aliases are those of the source data set.
            RowMeta rowMeta = sourceDataSet.getRowMeta();

            // 当前来源单据体上的所有来源单据 ID
            Set<Object> srcbillids = new HashSet<>(2);
            // This first pass over the original data set only gathers the source bill ids used to
            // filter existing records; the second pass walks the copy.
            for (Row sourceRow : sourceDataSet) {
                srcbillids.add(sourceRow.get("srcbillid"));
            }

            // 根据来源单据 ID 和单据体 ID 分组
            if (!srcbillids.isEmpty()) {
                // 已经产生了订单池数据
                List<Object> objects = QueryServiceHelper.queryPrimaryKeys(TARGET_ENTITY_NUMBER,
                        new QFilter("srcbillid", "in", srcbillids).toArray(),
                        "", 999999);
                DynamicObject[] datas = BusinessDataServiceHelper.load(objects.toArray(), EntityMetadataCache.getDataEntityType(TARGET_ENTITY_NUMBER));
                // Existing records are grouped under srcbillid, a U+0001 control character, then
                // srcbillentryid. For example, bill 100 with entry 7 gives 100, the separator,
                // then 7. The separator keeps pairs like 1 and 23 apart from 12 and 3.
                Map<String, List<DynamicObject>> gDatas = Arrays.stream(datas)
                        .collect(Collectors.groupingBy(d ->
                                d.getString("srcbillid")
                                        + '\1'
                                        + d.getString("srcbillentryid")));

                // 只处理新来源数据中的变化部分
                for (Row row : copy) {
                    // 分组 KEY
                    String gKey = row.getString("srcbillid")
                            + '\1'
                            + row.getString("srcbillentryid");
                    // Rows whose key already has a record are skipped, so rows received before are
                    // neither created again nor updated.
                    if (!gDatas.containsKey(gKey)) {
                        // 新来源的数据, 需要生成订单池
                        DynamicObject order = BusinessDataServiceHelper.newDynamicObject(TARGET_ENTITY_NUMBER);
                        // 创建人
                        order.set("creator", RequestContext.get().getCurrUserId());
                        //独立生成单据
                        order.set("datasrc", "compute");
                        // 设置数据
                        setData(row, order, rowMeta);
                        //生成单据编号
                        String orderno = order.getString(FIELD_ORDER_NO);
                        Object orderseq = order.get(FIELD_ORDER_SEQ);
                        // billno is set only when both order number and sequence are present, as
                        // orderno, an underscore, then orderseq: SO001 and 3 give SO001_3.
                        // Otherwise billno keeps whatever the new object or setData gave it.
                        if (orderno != null && !orderno.isEmpty() && orderseq != null) {
                            order.set("billno", orderno + "_" + orderseq);
                        }
                        processedOrders.add(order);
                    }
                }
            }
            copy.close();
            sourceDataSet.close();
        }

        if (!processedOrders.isEmpty()) {
            // 补充物料生产属性信息
            OrderPoolUtils.fillMaterialProductProps(processedOrders);
            SaveServiceHelper.save(processedOrders.toArray(new DynamicObject[0]));
        }
        return processedOrders;
    }

    /**
     * Copies every column of the row onto the order under its alias, so source aliases must match
     * order-pool property names.
     */
    private void setData(Row row, DynamicObject order, RowMeta rowMeta) {
        int columnCount = rowMeta.getFieldCount();

        for (int i = 0; i < columnCount; i++) {
            String fieldName = rowMeta.getFieldAlias(i);
            Object fieldValue = row.get(i);
            order.set(fieldName, fieldValue);
        }
    }

    /**
     * 全量接收接收器配置中的所有订单
     *
     * @return 接收的订单数据
     */
    @Override
    public List<DynamicObject> receiveAll() {
        QFilter[] registerFilters = {
                // 目标实体
                new QFilter(FIELD_BUSINESS_ENTITY, "=", TARGET_ENTITY_NUMBER)
        };

        // 加载资源登记配置（含数据源分录）获取数据源ID
        DynamicObject[] registerConfigs = BusinessDataServiceHelper.load(
                REGISTER_ENTITY_NUMBER,
                "entryentityds.idds",
                registerFilters);

        // Having no register configuration for the order-pool entity means there are no sources,
        // so an empty list is returned without calling receive.
        if (registerConfigs.length == 0) {
            return Collections.emptyList();
        }

        // set去重并处理所有数据源
        Set<Long> allDataSourceIds = new HashSet<>();
        // 提取去重
        for (DynamicObject registerConfig : registerConfigs) {
            DynamicObjectCollection entryentityds = registerConfig.getDynamicObjectCollection("entryentityds");
            // Ids from every config are collected into one set, so a data source listed in several
            // configs is processed only once.
            if (entryentityds != null && !entryentityds.isEmpty()) {
                //依次获取数据源ID列表
                Set<Long> idsFromThisConfig = entryentityds.stream() // 1. 将子记录集合转换为流
                        .map(e -> e.getLong("idds.id")) // 2. 将每条子记录映射为其“数据源ID”字段的值
                        .collect(Collectors.toSet()); // 3. 将所有ID收集到一个Set中，自动去重
                // 批量添加到总的集合中
                allDataSourceIds.addAll(idsFromThisConfig);
            }
        }

        // 开始处理
        return receive(allDataSourceIds);
    }
}
