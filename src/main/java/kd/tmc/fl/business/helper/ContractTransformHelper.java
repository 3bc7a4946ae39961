/*
 * Checks whether a lease-contract change document alters data that must stay fixed on the original
 * contract. It also supplies one background colour for marking changed rows and cells. The two
 * checks walk the contract's rent plan or lease-item entries and pair each original row with a row
 * of the change document, by pay date or by the l_leasehold value. Each pair goes to
 * compareTransForm with a field list from the static lists filled when the class loads.
 * compareTransForm returns true for "unchanged", so the public checks invert it and stop at the
 * first pair that differs. loadContractDataMap batch-loads the full contracts that a set of change
 * documents refer to, keyed by primary key.
 */
package kd.tmc.fl.business.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @Description 融资租赁合同变更帮助类
 */
public class ContractTransformHelper {
    /**
     * 合同付款计划发送修改字段
     */
    public static List<String> RENTPLAN_FIELDS = new ArrayList<>();
    /**
     * 合同租赁物信息修改字段
     */
    public static List<String> LEASEHOLD_FIELDS = new ArrayList<>();
    /**
     * 合同变更租赁物信息修改字段
     */
    public static List<String> LEASEHOLD_ENTRY_FIELDS = new ArrayList<>();

    /**
     * 合同首页会影响还款计划的修改字段
     */
    public static List<String> HEAD_FIELDS = new ArrayList<>();

    /**
     * 浅红色背景色
     */
    public static final String COLOR_GRID_COLOR = "rgba(200, 100, 60, .2)";

    static {
        // 合同付款计划发生修改的字段
        RENTPLAN_FIELDS.add("paydate");
        RENTPLAN_FIELDS.add("startrevdate");
        RENTPLAN_FIELDS.add("endrevdate");
        RENTPLAN_FIELDS.add("rentamt");
        RENTPLAN_FIELDS.add("principal");
        RENTPLAN_FIELDS.add("intamt");
        RENTPLAN_FIELDS.add("taxrate");
        RENTPLAN_FIELDS.add("taxamt");
        RENTPLAN_FIELDS.add("excludetaxamt");
        RENTPLAN_FIELDS.add("residueamt");
        RENTPLAN_FIELDS.add("payacct");
        RENTPLAN_FIELDS.add("notes");
        RENTPLAN_FIELDS.add("executestatus");

        // 合同和变更单租赁物信息修改字段
        LEASEHOLD_FIELDS.add("leaseholdtype");
        LEASEHOLD_FIELDS.add("leaseholdtypeid");
        LEASEHOLD_FIELDS.add("leasehold");
        LEASEHOLD_FIELDS.add("leaseholdid");
        LEASEHOLD_FIELDS.add("repurchaseamt");
        LEASEHOLD_FIELDS.add("assetcount");
        LEASEHOLD_FIELDS.add("unit");
        LEASEHOLD_FIELDS.add("repurchase");
        LEASEHOLD_FIELDS.add("address");

        // 合同变更单租赁物信息修改字段
        LEASEHOLD_ENTRY_FIELDS.add("l_leaseholdtype");
        LEASEHOLD_ENTRY_FIELDS.add("l_leaseholdtypeid");
        LEASEHOLD_ENTRY_FIELDS.add("l_leasehold");
        LEASEHOLD_ENTRY_FIELDS.add("l_leaseholdid");
        LEASEHOLD_ENTRY_FIELDS.add("l_assetcount");
        LEASEHOLD_ENTRY_FIELDS.add("l_unit");
        LEASEHOLD_ENTRY_FIELDS.add("l_assetoriginalvalue");
        LEASEHOLD_ENTRY_FIELDS.add("l_assetevalvalue");
        LEASEHOLD_ENTRY_FIELDS.add("l_owner");
        LEASEHOLD_ENTRY_FIELDS.add("l_address");
        LEASEHOLD_ENTRY_FIELDS.add("l_remark");

        // 合同首页会影响还款计划的修改字段
        HEAD_FIELDS.add("term");
        HEAD_FIELDS.add("enddate");
        HEAD_FIELDS.add("startinterestrate");
        HEAD_FIELDS.add("interestrate");
        HEAD_FIELDS.add("referencerate");
        HEAD_FIELDS.add("ratesign");
        HEAD_FIELDS.add("ratefloatpoint");
        HEAD_FIELDS.add("repurchaseamt");
        HEAD_FIELDS.add("repurchase");
    }


    /**
     * 租金计划是否有修改
     *
     * @param contractTransform 合同变更单
     * @param contractBill      合同
     * @return true-存在被修改或者被删除的数据，false-未被修改
     */
    public static boolean checkPayPlanChange(DynamicObject contractTransform, DynamicObject contractBill) {
        // Defaults to checking only plans whose execute status counts as executed, so edits to
        // pending plans are not reported as changes.
        return checkPayPlanChange(contractTransform, contractBill, true);
    }

    /**
     * 租金计划是否有修改
     *
     * @param contractTransform 合同变更单
     * @param contractBill      合同
     * @param isOnlyExecuted    变更时是否仅仅对已执行的付款计划生效
     * @return true-存在被修改的数据，false-未被修改
     */
    public static boolean checkPayPlanChange(DynamicObject contractTransform, DynamicObject contractBill, boolean isOnlyExecuted) {
        DynamicObjectCollection planEntry = contractBill.getDynamicObjectCollection("entry_rentplan");
        // Executed rows are gathered first. When isOnlyExecuted is false, the list is replaced by
        // a copy of every row, so pending rows are checked as well.
        List<DynamicObject> executedPlans = planEntry.stream()
                .filter(v -> ExecuteStatusEnum.isExecuted(v.getString("executestatus"))).collect(Collectors.toList());
        // 根据参数来处理是否仅对已执行的计划生效
        if (!isOnlyExecuted) {
            executedPlans = new ArrayList<>(planEntry);
        }
        DynamicObjectCollection newPlanEntry = contractTransform.getDynamicObjectCollection("entry_rentplan");
        // Indexes the change document's plans by pay date. Collectors.toMap without a merge
        // function throws IllegalStateException when two of these plans share a pay date, so pay
        // dates must be unique within the change document.
        Map<Date, DynamicObject> newPlanMap = newPlanEntry.stream()
                .collect(Collectors.toMap(v -> v.getDate("paydate"), Function.identity()));

        for (DynamicObject executedPlan : executedPlans) {
            Date payDate = executedPlan.getDate("paydate");
            // Timestamp.equals returns false for any argument that is not a Timestamp, and the map
            // lookup calls equals on the lookup key. A Timestamp read from the contract is
            // therefore turned into a plain Date with the same milliseconds before the lookup.
            if (payDate instanceof Timestamp) {
                payDate = new Date(payDate.getTime());
            }

            // Null when the change document has no plan on this date. compareTransForm then
            // reports a difference, so a removed plan counts as a change.
            DynamicObject newPlan = newPlanMap.get(payDate);
            // 校验字段是否有修改
            List<String> validateFields = new ArrayList<>(ContractTransformHelper.RENTPLAN_FIELDS);
            // 对比时排除residueamt字段
            validateFields.remove("residueamt");
            // The field list is a copy, so dropping residueamt leaves the shared RENTPLAN_FIELDS
            // intact for other callers. Because residueamt is left out, a differing remaining
            // amount alone never counts as a change.
            if (!compareTransForm(executedPlan, newPlan, validateFields)) {
                // Returns on the first differing plan; later plans are not examined.
                return true;
            }
        }

        return false;
    }

    /**
     * 校验合同上的租赁物是否被变更过
     *
     * @param contractTransform 合同变更单
     * @param contractBill      合同
     * @return true-已推送资产卡片的租赁物被修改
     */
    public static boolean checkLeashHoldChange(DynamicObject contractTransform, DynamicObject contractBill) {
        // 新的租赁物
        DynamicObjectCollection leaseInfoTransforms = contractTransform.getDynamicObjectCollection("entry_leaseinfo");
        // 原始的租赁物
        Map<String, DynamicObject> leaseInfoMap = contractBill.getDynamicObjectCollection("entry_leaseinfo").stream()
                .collect(Collectors.toMap(k -> k.getString("l_leasehold"), v -> v, (r1, r2) -> r1));

        for (DynamicObject leaseInfoTransform : leaseInfoTransforms) {
            // Rows are matched by the l_leasehold string. When the contract has several rows with
            // the same value, only the first is kept in the map. A change-document row with no
            // match is a newly added item and is skipped.
            DynamicObject leaseInfo = leaseInfoMap.get(leaseInfoTransform.getString("l_leasehold"));
            if (leaseInfo == null) {
                continue;
            }

            List<String> leaseHoldTempList = new ArrayList<>(ContractTransformHelper.LEASEHOLD_ENTRY_FIELDS);
            // l_pushrealcard is compared along with the item fields, so switching the pushed flag
            // itself also counts as a change. Working on a copy leaves LEASEHOLD_ENTRY_FIELDS
            // unchanged.
            leaseHoldTempList.add("l_pushrealcard");
            // 如果租赁物已经推送过资产卡片，并且租赁物字段被修改
            if (leaseInfo.getBoolean("l_pushrealcard")
                    && !compareTransForm(leaseInfo, leaseInfoTransform, leaseHoldTempList)) {
                // Only rows whose original already has l_pushrealcard set can produce true; items
                // not yet pushed may be edited without being reported.
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the primary keys of the contracts referenced through loancontractbill, skipping
     * change documents with no contract, and loads complete fl_leasecontractbill entities with
     * that entity's metadata. When nothing loads it returns an empty immutable map; otherwise the
     * map is keyed by each contract's primary key.
     */
    public static Map<Object, DynamicObject> loadContractDataMap(List<DynamicObject> contractTransforms) {
        // 获取合同对象
        Object[] ids = contractTransforms.stream()
                .map(v -> v.getDynamicObject("loancontractbill")).filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue).toArray();

        DynamicObjectType type = EntityMetadataCache.getDataEntityType("fl_leasecontractbill");
        DynamicObject[] contractBills = TmcDataServiceHelper.load(ids, type);
        if (EmptyUtil.isNoEmpty(contractBills)) {
            return Arrays.stream(contractBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        }
        return Collections.emptyMap();
    }

    /**
     * 对比变更单与实体表是否有修改
     *
     * @param oldObj 实体表实体
     * @param newObj 变更单实体
     * @param fields 要对比的字段
     * @return true未修改
     */
    private static boolean compareTransForm(DynamicObject oldObj, DynamicObject newObj, List<String> fields) {
        // Both sides empty counts as unchanged. Exactly one side empty counts as changed, which is
        // how a deleted or added row is reported.
        if (EmptyUtil.isEmpty(oldObj) && EmptyUtil.isEmpty(newObj)) {
            return true;
        }
        if (EmptyUtil.isEmpty(oldObj) || EmptyUtil.isEmpty(newObj)) {
            return false;
        }

        // Only the keys of the difference map are consulted, so differences in properties not
        // named in fields are ignored.
        Map<String, List<Object>> differMap = DynamicObjectCompareHelper.entriesDiffering(oldObj, newObj);
        // 原始数据是否等于变更单据填写的数据
        for (String field : fields) {
            if (differMap.containsKey(field)) {
                return false;
            }
        }

        return true;
    }


    /**
     * 给单据体加红色
     *
     * @param entryGrid 单据体控件
     * @param row       行
     */
    public static void setGridBackgroundColor(EntryGrid entryGrid, int[] row) {
        // Tints every given row of the grid with COLOR_GRID_COLOR, a red at 0.2 alpha.
        entryGrid.setRowBackcolor(COLOR_GRID_COLOR, row);
    }

    /**
     * 给单据体加红色
     *
     * @param entryGrid 单据体控件
     * @param row       行
     */
    public static void setGridBackgroundColor(EntryGrid entryGrid, int row) {
        // Wraps the single row index in an array and delegates to the array overload.
        setGridBackgroundColor(entryGrid, new int[]{row});
    }

    /**
     * Styles one cell, identified by field key and row index, with the same background colour used
     * for whole rows, so cell marks and row marks look alike.
     */
    public static CellStyle buildCellStyle(String propertyName, int index) {
        CellStyle style = new CellStyle();
        style.setFieldKey(propertyName);
        style.setRow(index);
        style.setBackColor(COLOR_GRID_COLOR);
        return style;
    }
}
