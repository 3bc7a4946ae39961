/*
 * Writes rent payment results back into lease contracts and their receipt bills. It also rebuilds
 * the pending repayment and interest rows of those receipt bills from the contract's rent plan.
 * updateContractRentPayPlan and updateReceiptPayPlan batch-load the affected contracts or receipt
 * bills into maps keyed by primary key, change the matching plan rows in memory by date, and save
 * once. updateReceiptPlan works the other way: it deletes every pending row of the contract's
 * receipt bills and splits each unexecuted rent plan across them in proportion to their drawn
 * amounts, leaving the save to the caller. The remaining methods are single-contract checks on
 * status, lease type and date range.
 */
package kd.tmc.fl.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ContractStatusEnum;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;
import kd.tmc.fl.common.enums.FinanceLeaseTypeEnum;

/**
 * @Description 支付计划更新帮助类
 */
public class PayPlanUpdateHelper {

    /**
     * 将租金付款单的还款信息写入融资租赁的合同付款计划中
     *
     * @param rentPayBills 租金付款单
     * @param executeStatus 还款状态
     */
    public static void updateContractRentPayPlan(DynamicObject[] rentPayBills, String executeStatus) {
        // 集中加载合同对象
        Map<Object, DynamicObject> contractMap = PayPlanUpdateHelper.loadContracts(rentPayBills);
        // Every payment bill that refers to the same contract gets the same contract instance, so
        // several payments against one contract accumulate on that object before saving. That
        // object may appear more than once in this list.
        List<DynamicObject> writeBackContracts = new ArrayList<>();
        for (DynamicObject rentPayBill : rentPayBills) {
            // getPkValue is called on loancontractbill directly, so each payment bill must refer
            // to a contract. Bills whose contract did not load are skipped.
            DynamicObject contract = contractMap.get(rentPayBill.getDynamicObject("loancontractbill").getPkValue());
            if (EmptyUtil.isNoEmpty(contract)) {
                // 回写融资租赁合同上的付款计划
                writeBackPlan(rentPayBill, contract, executeStatus);
                writeBackContracts.add(contract);
            }
        }

        if (EmptyUtil.isNoEmpty(writeBackContracts)) {
            // All touched contracts are saved in one call, after every payment has been applied.
            TmcDataServiceHelper.save(writeBackContracts.toArray(new DynamicObject[]{}));
        }
    }

    /**
     * 将单据信息写入到按融资租赁对应的应收单中
     *
     * @param rentPayBills  付款单信息
     * @param executeStatus 还款状态
     */
    public static void updateReceiptPayPlan(DynamicObject[] rentPayBills, String executeStatus) {
        // 收集收款单单据id
        List<Object> receiptBillIds = new ArrayList<>();
        for (DynamicObject rentPayBill : rentPayBills) {
            DynamicObjectCollection entry = rentPayBill.getDynamicObjectCollection("loans");
            // Each loans row must reference a receipt bill through e_loanbill. The ids from all
            // payment bills are gathered so that one query loads every receipt bill.
            receiptBillIds.addAll(entry.stream().map(v -> v.getDynamicObject("e_loanbill").getPkValue())
                    .collect(Collectors.toList()));
        }

        // Only the date and state fields of the repayment and interest entries that
        // writeBackReceipt reads and sets are loaded.
        String queryFields = "id,repayplan_entry,exrepaymentdate,repaystate,interest_entry,interesdate,intstate";
        DynamicObject[] receiptBills = TmcDataServiceHelper.load("fl_receiptbill", queryFields,
                new QFilter[]{new QFilter("id", "in", receiptBillIds)});
        // 放入map避免重复循环
        Map<Object, DynamicObject> dataMap = Arrays.stream(receiptBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

        for (DynamicObject rentPayBill : rentPayBills) {
            // The payment's business date is the key that selects the repayment and interest rows
            // in each linked receipt bill.
            Date payDate = rentPayBill.getDate("bizdate");
            DynamicObjectCollection loans = rentPayBill.getDynamicObjectCollection("loans");
            loans.stream().map(v -> dataMap.get(v.getDynamicObject("e_loanbill").getPkValue()))
                    .filter(EmptyUtil::isNoEmpty).forEach(r -> writeBackReceipt(payDate, r, executeStatus));
        }

        // Every receipt bill loaded above is written, including any that writeBackReceipt found no
        // matching row in.
        if (EmptyUtil.isNoEmpty(receiptBills)) {
            // 更新到数据库
            SaveServiceHelper.update(receiptBills);
        }
    }

    /**
     * 回写融资租赁的应收单中
     *
     * @param payDate       付款日期
     * @param receiptBill   应收单
     * @param executeStatus 执行状态
     */
    private static void writeBackReceipt(Date payDate, DynamicObject receiptBill, String executeStatus) {
        DynamicObjectCollection rePayPlans = receiptBill.getDynamicObjectCollection("repayplan_entry");
        for (DynamicObject rePayPlan : rePayPlans) {
            // Date.compareTo compares millisecond values, so a Timestamp and a Date at the same
            // instant match. Only the first repayment row with that date is updated, and a null
            // exrepaymentdate throws NullPointerException.
            if (rePayPlan.getDate("exrepaymentdate").compareTo(payDate) == 0) {
                rePayPlan.set("repaystate", executeStatus);
                break;
            }
        }

        DynamicObjectCollection instPlans = receiptBill.getDynamicObjectCollection("interest_entry");
        for (DynamicObject instPlan : instPlans) {
            // The interest rows follow the same rule: the first row whose interesdate equals the
            // payment date takes the new state.
            if (instPlan.getDate("interesdate").compareTo(payDate) == 0) {
                instPlan.set("intstate", executeStatus);
                break;
            }
        }
    }


    /**
     * 加载付款单关联的合同对象
     *
     * @param rentPayBills 付款单信息
     * @return key为id，value为合同对象
     */
    public static Map<Object, DynamicObject> loadContracts(DynamicObject[] rentPayBills) {
        // Payment bills without a contract reference contribute no id.
        Object[] contractBillIds = Arrays.stream(rentPayBills).map(v -> v.getDynamicObject("loancontractbill"))
                .filter(EmptyUtil::isNoEmpty).map(DataEntityBase::getPkValue).toArray();

        // This is a partial load that covers the rent-plan fields writeBackPlan reads and the
        // payedrent and unpayedrent totals it sets.
        String queryFields = "startrevdate,endrevdate,startinterestrate,amount,intamt,payacct,principal,notes," +
                "contractstatus,paydate,payedrent,unpayedrent,totalamt,entry_rentplan,paydate,rentamt,executestatus";
        DynamicObject[] contracts = TmcDataServiceHelper.load("fl_leasecontractbill", queryFields,
                new QFilter[]{new QFilter("id", "in", contractBillIds)});
        return Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }

    /**
     * 校验是否融资租赁类型的合同
     *
     * @param contractId 合同id
     * @return 是否融资租赁类型合同
     */
    public static boolean isFinLeaseTypeContract(Object contractId) {
        DynamicObject contract = TmcDataServiceHelper
                .loadSingle("fl_leasecontractbill", "finproduct", new QFilter("ID", "=", contractId).toArray());
        // A contract whose finance product is empty is reported as not a finance lease. Otherwise
        // the product's financeleasetype decides through FinanceLeaseTypeEnum.
        DynamicObject finProduct = contract.getDynamicObject("finproduct");
        if (EmptyUtil.isEmpty(finProduct)) {
            return false;
        }

        String finLeaseType = finProduct.getString("financeleasetype");
        return FinanceLeaseTypeEnum.isFinanceLease(finLeaseType);
    }

    /**
     * 更新融资租赁对应应收单中的还款信息 与 付息信息
     *
     * @param contractBill 融资租赁单据
     * @param receiptBill  应收单
     * @return 绑定的收款单信息列表
     */
    public static List<DynamicObject> updateReceiptPlan(DynamicObject contractBill, DynamicObject receiptBill) {
        // 租金计划
        DynamicObjectCollection plans = contractBill.getDynamicObjectCollection("entry_rentplan");
        // 合同的付款计划 - 待执行才允许修改，已执行不能修改
        List<DynamicObject> planList = plans.stream()
                .filter(r -> ExecuteStatusEnum.isUnExecuted(r.getString("executestatus"))).collect(Collectors.toList());
        // With no unexecuted plan there is nothing to rebuild, so an empty list is returned and no
        // receipt bill is loaded or changed.
        if (EmptyUtil.isEmpty(planList)) {
            return new ArrayList<>();
        }

        // 加载对应的应收单列表
        List<DynamicObject> receiptList = loadReceipts(contractBill, receiptBill);
        // 将当前单据merge进去，时间排序，便于后面还款计划处理
        if (null != receiptBill) {
            // loadReceipts excludes the current receipt bill from its query, and it is added here
            // in its in-memory form. It therefore appears once and carries any unsaved edits.
            receiptList.add(receiptBill);
            // For an initial bill, every plan row is rebuilt, executed ones included.
            if (receiptBill.getBoolean("isinit")) {
                // 如果是初始化提单的，则需要把所有计划重新定义
                planList = new ArrayList<>(plans);
            }
        }

        // 清空未执行数据
        receiptList.forEach(v -> v.getDynamicObjectCollection("repayplan_entry")
                .removeIf(r -> ExecuteStatusEnum.isUnExecuted(r.getString("repaystate"))));
        // State "0" is the pending state that genRePayPlan and genInstPlan give their new rows.
        // Clearing those rows from every receipt bill first means the loop rebuilds them instead
        // of adding duplicates. Rows in any other state are kept.
        receiptList.forEach(v -> v.getDynamicObjectCollection("interest_entry")
                .removeIf(r -> ExecuteStatusEnum.isUnExecuted(r.getString("intstate"))));
        // 按创建时间排序
        receiptList.sort(Comparator.comparing(r -> r.getDate("createtime")));

        // After the sort by createtime, the newest receipt bill is last, so it takes the remainder
        // when the contract is settled; a null createtime makes the sort throw. amount divides
        // every receipt's draw, so it must be non-zero.
        BigDecimal amount = contractBill.getBigDecimal("amount");
        BigDecimal startInstRate = contractBill.getBigDecimal("startinterestrate");
        // Contract status "D" counts as settled, which gives the last receipt bill the remainder
        // instead of its proportional share.
        boolean isSettled = StringUtils.equals(contractBill.getString("contractstatus"), "D");
        // For each plan, every receipt bill gets one new repayment row, plus one interest row when
        // the starting interest rate is non-zero.
        for (DynamicObject plan : planList) {
            // 还款计划
            genRePayPlan(plan, receiptList, amount, isSettled);
            // 需要生成付息计划
            if (startInstRate.compareTo(BigDecimal.ZERO) != 0) {
                // 付息计划
                genInstPlan(plan, receiptList, amount, isSettled);
            }
        }

        // The receipt bills are changed only in memory; the caller must save the returned list.
        return receiptList;
    }

    /**
     * 校验合同状态
     *
     * @param contractId 合同id
     * @return true- 合同状态满足，false-不满足
     */
    public static boolean validateContractStatus(Object contractId) {
        // 校验合同的状态
        DynamicObject leaseContractBill = QueryServiceHelper.queryOne("fl_leasecontractbill", "contractstatus",
                new QFilter[]{new QFilter("ID", "=", contractId)});
        // A contract that cannot be found fails the check.
        if (EmptyUtil.isEmpty(leaseContractBill)) {
            return false;
        }

        String contractStatus = leaseContractBill.getString("contractstatus");
        // Only registered or executing contracts pass.
        return EmptyUtil.equals(ContractStatusEnum.REGISTERED.getValue(), contractStatus)
                || EmptyUtil.equals(ContractStatusEnum.EXECUTING.getValue(), contractStatus);
    }

    /**
     * 生成还款计划数据
     *
     * @param plan        融资租赁合同付款计划
     * @param receiptList 绑定的应收单信息
     */
    private static void genRePayPlan(DynamicObject plan, List<DynamicObject> receiptList,
                                     BigDecimal amount, boolean isSettled) {
        BigDecimal principal = plan.getBigDecimal("principal");
        // 本次支付的金额
        BigDecimal residueAmt = principal;
        int len = receiptList.size();
        // 依次生成还款计划
        for (int index = 0; index < len; index++) {
            DynamicObject receipt = receiptList.get(index);
            // 每次放款金额比例
            BigDecimal ratio = receipt.getBigDecimal("drawamount").divide(amount, 10, RoundingMode.HALF_UP);
            // The ratio keeps ten decimals whatever the scale of drawamount, so a draw of 1.00 out
            // of 3.00 gives 0.3333333333. An amount of zero throws ArithmeticException.
            DynamicObject addNew = receipt.getDynamicObjectCollection("repayplan_entry").addNew();
            // 针对尾差来补差
            BigDecimal payAmt = index == len - 1 && isSettled ? residueAmt : principal.multiply(ratio);
            // Suppose three receipt bills each draw 1.00 of 3.00 and the principal is 100. Every
            // share is then 100 × 0.3333333333 = 33.33333333. Unsettled, the rows keep those
            // shares; settled, the last bill takes the remainder 100 − 66.66666666. A negative
            // amount is raised to zero before it is subtracted from the remainder.
            payAmt = payAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : payAmt;

            addNew.set("exrepaymentdate", plan.getDate("paydate"));
            addNew.set("exdrawamount", payAmt);
            // Each new row starts fully outstanding: nothing repaid, the whole share unpaid, and
            // state "0" so the next rebuild clears it.
            addNew.set("erepayamount", BigDecimal.ZERO);
            addNew.set("enotrepayamount", payAmt);
            addNew.set("repaystate", ExecuteStatusEnum.UNEXECUTED.getValue());
            addNew.set("repayaccount", plan.getDynamicObject("payacct"));
            addNew.set("repaymentdesc", plan.getString("notes"));

            // 扣除已还款的金额
            residueAmt = residueAmt.subtract(payAmt);
        }
    }

    /**
     * 生成付息计划的数据
     *
     * @param plan        融资租赁合同付款计划
     * @param receiptList 绑定的应收单信息
     */
    private static void genInstPlan(DynamicObject plan, List<DynamicObject> receiptList,
                                    BigDecimal amount, boolean isSettled) {
        // Splits the plan's interest amount the same way genRePayPlan splits principal, with the
        // same rounding, remainder and zero-floor rules.
        BigDecimal intAmt = plan.getBigDecimal("intamt");
        // 本次支付的金额
        BigDecimal residueAmt = intAmt;
        int len = receiptList.size();
        // 依次生成付息计划
        for (int index = 0; index < len; index++) {
            DynamicObject receipt = receiptList.get(index);
            // 每次放款金额比例
            BigDecimal ratio = receipt.getBigDecimal("drawamount").divide(amount, 10, RoundingMode.HALF_UP);
            DynamicObjectCollection entry = receipt.getDynamicObjectCollection("interest_entry");
            DynamicObject addNew = entry.addNew();
            // 针对尾差来补差
            BigDecimal payInstAmt = index == len - 1 && isSettled ? residueAmt : intAmt.multiply(ratio);
            payInstAmt = payInstAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : payInstAmt;

            addNew.set("intway", "payprinandinte");
            // The sequence is the row count after adding, which is the new row's 1-based position
            // among the kept and newly added interest rows.
            addNew.set("interestseq", entry.size());
            // The interest period comes from the plan's startrevdate and endrevdate, and the
            // interest date from its pay date.
            addNew.set("intstartdate", plan.getDate("startrevdate"));
            addNew.set("intenddate", plan.getDate("endrevdate"));
            addNew.set("interesdate", plan.getDate("paydate"));
            addNew.set("interestcalamount", payInstAmt);
            addNew.set("intstate", ExecuteStatusEnum.UNEXECUTED.getValue());
            addNew.set("instdescription", plan.getString("notes"));
            addNew.set("intaccount", plan.getDynamicObject("payacct"));

            // 扣除已还款的金额
            residueAmt = residueAmt.subtract(payInstAmt);
        }
    }


    /**
     * 合同的有效期与放款日期不匹配
     *
     * @param leaseContract 融资租赁合同
     * @param date          放款日期
     * @return true 不匹配
     */
    public static boolean isNotBetweenDate(DynamicObject leaseContract, Date date) {
        // A missing date is treated as out of range.
        if (null != date) {
            Date startDate = leaseContract.getDate("startdate");
            Date endDate = leaseContract.getDate("enddate");
            // Both bounds are inclusive, so a date equal to startdate or enddate counts as within
            // the term. A null startdate or enddate throws.
            return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
        }
        return true;
    }

    /**
     * 加载对应的应收单列表
     *
     * @param contractBill 融资租赁合同
     * @param receiptBill  应收单
     * @return 应收单列表
     */
    private static List<DynamicObject> loadReceipts(DynamicObject contractBill, DynamicObject receiptBill) {
        // Besides the entry fields that genRePayPlan and genInstPlan set, this loads drawamount
        // for the shares, createtime for the ordering and isinit.
        String queryFields = "bizdate,interest_entry,createtime,repayplan_entry," +
                "drawamount,exrepaymentdate,exdrawamount,erepayamount,enotrepayamount," +
                "isinit,repaystate,repaymentdesc,repayaccount," +

                "intway,interestseq,intstartdate,intenddate,interesdate,interestcalamount,intstate," +
                "instdescription,intaccount";
        // Receipt bills are linked to the contract through sourcebillid, and those still in saved
        // status are left out.
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue());
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        if (null != receiptBill) {
            // The current bill is excluded because updateReceiptPlan adds its in-memory version
            // itself.
            qFilter.and("id", "!=", receiptBill.getPkValue());
        }

        return Arrays.stream(TmcDataServiceHelper.load("fl_receiptbill", queryFields, new QFilter[]{qFilter}))
                .collect(Collectors.toList());
    }

    /**
     * 回写融资租赁合同上的付款计划
     *
     * @param rentPayBill 租金付款单
     * @param contract    融资租赁合同
     */
    private static void writeBackPlan(DynamicObject rentPayBill, DynamicObject contract, String executeStatus) {
        Date payDate = rentPayBill.getDate("bizdate");
        DynamicObjectCollection rentPlans = contract.getDynamicObjectCollection("entry_rentplan");
        for (DynamicObject rentPlan : rentPlans) {
            // A plan row matches only when its pay date equals the payment's business date and its
            // principal equals the payment amount. compareTo ignores scale, so 100.0 matches
            // 100.00. Only the first match is updated.
            if (payDate.compareTo(rentPlan.getDate("paydate")) == 0
                    && rentPayBill.getBigDecimal("amount").compareTo(rentPlan.getBigDecimal("principal")) == 0) {
                // 更新执行状态
                rentPlan.set("executestatus", executeStatus);
                break;
            }
        }

        // 已支付租金
        BigDecimal payedRent = rentPlans.stream()
                .filter(v -> ExecuteStatusEnum.isExecuted(v.getString("executestatus")))
                .map(r -> r.getBigDecimal("rentamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Totals are recomputed from every plan row rather than incremented, so running the
        // write-back twice gives the same figures.
        contract.set("payedrent", payedRent);

        // 未支付租金，只统计未执行的
        BigDecimal unPayedRent = rentPlans.stream()
                .filter(v -> ExecuteStatusEnum.isUnExecuted(v.getString("executestatus")))
                .map(r -> r.getBigDecimal("rentamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Rows whose status is neither executed nor unexecuted are counted in neither total.
        contract.set("unpayedrent", unPayedRent);
    }
}
