/*
 * On audit of lease fee-share schedules, copies each schedule's irr onto its lease contract and
 * splits the schedule so that each unlocked entry row becomes its own bill. process first sets irr
 * on the loaded contracts. setEntryToBill then rewrites the audited bills and new clones, saves
 * them, links the clones to the contract and registers the clones in the voucher white list. Only
 * after that are the contracts saved. createBillFromEntry copies one row's dates and amounts onto
 * the bill-level fields of the object it is given.
 */
package kd.tmc.fl.business.opservice.feeshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 *
 * 融资租赁分摊排程-审核回写融资租赁合同irr
 */
public class LeaseFeeShareAuditService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Distinct contract ids referenced by the audited schedules; the contracts are loaded with
        // just id and irr.
        Set<Object> contractIds = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("conbillno").getLong("ID")).collect(Collectors.toSet());
        DynamicObject[] contractBills = TmcDataServiceHelper.load("fl_leasecontractbill", "id,irr", new QFilter[]{new QFilter("id", "in", contractIds)});
        // Contracts keyed by primary key, so each schedule can find its contract.
        Map<Object, DynamicObject> contractMap = Arrays.stream(contractBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject bill : dataEntities) {
            long contractId = bill.getDynamicObject("conbillno").getLong("ID");
            DynamicObject contractBill = contractMap.get(contractId);
            // When several schedules point at the same contract, the irr of the last one in the
            // array wins.
            contractBill.set("irr", bill.get("irr"));
        }

        //拆分推单据
        setEntryToBill(dataEntities);

        // The contracts are saved only after the split bills have been saved.
        SaveServiceHelper.save(contractBills);
    }

    private void setEntryToBill(DynamicObject[] datas) {
        // 拆分单据体
        List<DynamicObject> dataList = new ArrayList<>();
        // 来源单据 -> 目标单据
        List<Pair<Long, Long>> srcTarIds = new ArrayList<>(datas.length);

        for (DynamicObject data : datas) {
            // 获取融资租赁合同
            DynamicObject contractBill = data.getDynamicObject("conbillno");

            // 获取未锁定的分录
            DynamicObjectCollection entryColls = data.getDynamicObjectCollection("entryentity");
            // Collecting an ordered stream keeps entry order, so the first row taken below is the
            // first unlocked row of the schedule. Locked rows are never split out, and they are
            // cleared from the original along with the rest.
            List<DynamicObject> entrys = entryColls.parallelStream().filter(o -> !o.getBoolean("e_islock")).collect(Collectors.toList());
            // 留一条未锁定分录在原单据上，其余插入新单据
            if (EmptyUtil.isNoEmpty(entrys)) {
                // The first unlocked row is written onto the audited bill itself and removed from
                // the list, so it gets no new id and no BOTP link.
                DynamicObject entry = entrys.get(0);
                dataList.add(createBillFromEntry(entry, data));
                entrys.remove(entry);
            }

            // One new id is generated for each remaining row. Example: 4 unlocked rows leave row 1
            // on the original bill and give 3 new ids for rows 2 to 4.
            long[] idsArr = DB.genLongIds(data.getDynamicObjectType().getAlias(), entrys.size());
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = entrys.get(i);
                DynamicObject newBill = TmcDataServiceHelper.clone(data);
                newBill.set("id", idsArr[i]);
                // The clone's entries are cleared, so each new bill carries only the bill-level
                // fields taken from its row.
                newBill.getDynamicObjectCollection("entryentity").clear();
                dataList.add(createBillFromEntry(entry, newBill));
                // Each pair links the contract id as the source to a new bill id as the target.
                srcTarIds.add(Pair.of(contractBill.getLong("id"), newBill.getLong("id")));
            }

            // 清空分录
            entryColls.clear();
        }
        // 作BOTP关联
        if (srcTarIds.size() > 0) {
            // Only the cloned bills get a relation record, since only their ids are in srcTarIds.
            TmcBotpHelper.batchSaveRelation("fl_leasecontractbill", "fl_leasefeeshare", srcTarIds);
        }
        // 保存单据
        SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));

        //记录单据id -> 组织id的关系信息
        Set<Long> billIds = srcTarIds.stream().map(o -> o.getRight()).collect(Collectors.toSet());
        // Maps each new bill id to its org id; if an id repeats, the merge keeps the later value.
        // The original bills are excluded because their ids are not in srcTarIds.
        Map<Long, Long> billIdToSorgMap = dataList.stream().filter(o -> billIds.contains(o.getLong("id")))
                .collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getDynamicObject("org").getLong("id"), (v1, v2) -> v2));

        //新拆分单据的凭证白名单处理
        VoucherHelper.voucherWhiteListOpe("fl_leasefeeshare", "audit", new ArrayList<>(billIdToSorgMap.keySet()), billIdToSorgMap, true);
    }

    private DynamicObject createBillFromEntry(DynamicObject entry, DynamicObject newBill) {
        // No copy is made: the passed bill is changed in place and returned.
        newBill.set("periodstartdate", entry.getDate("e_startdate"));
        newBill.set("periodenddate", entry.getDate("e_enddate"));
        newBill.set("day", entry.getInt("e_day"));
        newBill.set("begincostamt", entry.getBigDecimal("e_begincostamt"));

        newBill.set("curfeeamt", entry.getBigDecimal("e_curfeeamt"));
        newBill.set("curguaamt", entry.getBigDecimal("e_curguaamt"));
        newBill.set("currepurchaseamt", entry.getBigDecimal("e_currepurchaseamt"));

        newBill.set("rentamt", entry.getBigDecimal("e_rentamt"));
        newBill.set("principal", entry.getBigDecimal("e_principal"));
        newBill.set("intamt", entry.getBigDecimal("e_intamt"));
        newBill.set("accrualinterest", entry.getBigDecimal("e_accrualinterest"));

        newBill.set("repayamt", entry.getBigDecimal("e_repayamt"));
        newBill.set("adjustmentamount", entry.getBigDecimal("e_adjustmentamount"));
        newBill.set("actualamount", entry.getBigDecimal("e_actualamount"));

        newBill.set("endcostamt", entry.getBigDecimal("e_endcostamt"));
        newBill.set("guaincomeamt", entry.getBigDecimal("e_guaincomeamt"));
        newBill.set("guabalanceamt", entry.getBigDecimal("e_guabalanceamt"));
        // The row's voucher flag becomes the bill's isvoucher.
        newBill.set("isvoucher", entry.getBoolean("e_isvoucher"));
        return newBill;
    }
}
