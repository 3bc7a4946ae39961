/*
 * Reverses the initialization audit of lease contracts. It finds receipt bills whose source is one
 * of the contracts, then the rent-pay bills and interest bills found through those receipt bills,
 * and deletes all three kinds through the "deleteinit" operation with the byInit flag set. Before
 * they are deleted, the rent-pay bills cancel their credit-limit and guarantee returns. Last, each
 * contract's paid and unpaid rent are recomputed from its executed rent-plan rows, its
 * credit-limit use is released and its close-off date is cleared on the in-memory entity.
 */
package kd.tmc.fl.business.opservice.contract.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;
import kd.tmc.fl.common.helper.RepaymentbillHelper;

/**
 * 融资租赁合同-初始化反审核：删除初始化生成的单据并重算已付、未付租金
 */
public class LeaseContractInitUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(LeaseContractInitUnAuditService.class);

    /**
     * Fields fetched for interest bills; only id is read afterwards.
     */
    private static final String[] PAY_INIT_PROPS = new String[] {"id", "billno", "entrys.id"};

    /**
     * Fields loaded for rent-pay bills; loans.e_loanbill is the link back to the receipt bills.
     */
    private static final String[] REPAY_PROPS = new String[] {"loans", "loans.e_loanbill", "billno"};

    @Override
    public List<String> getSelector() {
        // Adds the status, rent-plan and rent-total fields that process reads and overwrites to
        // the fields the base class requests.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("intamt");
        selector.add("executestatus");
        selector.add("payedrent");
        selector.add("unpayedrent");
        selector.add("amount");
        selector.add("closeoffdate");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Contract primary keys are cast straight to Long, and receipt bills are matched to them
        // through sourcebillid.
        List<Long> contractPkList = Arrays.stream(dataEntities).map(dyn -> (Long) dyn.getPkValue()).collect(Collectors.toList());
        // 查看是否有初始化的放款单据
        DynamicObjectCollection receiptBills = QueryServiceHelper.query("fl_receiptbill", "id",
                new QFilter[] {new QFilter("sourcebillid", "in", contractPkList)});
        // Both stay null when no receipt bill exists, so both deletion blocks below are skipped.
        DynamicObject[] rentPayBills = null;
        DynamicObjectCollection interestBills = null;
        if (!EmptyUtil.isEmpty(receiptBills)) {
            // Receipt bill ids, deduplicated by the set. They find rent-pay bills by their loans
            // entry and interest bills by their source id.
            Set<Long> loanPkList = receiptBills.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
            // 查询租金支付单
            QFilter[] rentPayFs = new QFilter[] {new QFilter("loans.e_loanbill", "in", loanPkList)};
            // These are loaded as full objects rather than queried rows, because they are passed
            // to the RepaymentbillHelper calls below and their primary keys are read.
            rentPayBills = TmcDataServiceHelper.load("fl_rentpaybill", String.join(",", REPAY_PROPS), rentPayFs);
            // 查询利息初始化单
            interestBills = QueryServiceHelper.query("cfm_interestbill", String.join(",", PAY_INIT_PROPS),
                    new QFilter[] {new QFilter("sourcebillid", "in", loanPkList)});
        }

        OperateOption operateOption = OperateOption.create();
        // The same option, marking each delete as coming from initialization, is passed to all
        // three deleteinit calls.
        operateOption.setVariableValue("byInit", "true");
        // 删除利息初始化单
        if (null != interestBills && !interestBills.isEmpty()) {
            // Ids go into a set, so an interest bill returned twice is deleted once.
            Set<Long> interestPks = new HashSet<>(interestBills.size());
            for (DynamicObject interestBill : interestBills) {
                interestPks.add(interestBill.getLong("id"));
            }
            TmcOperateServiceHelper.execOperate("deleteinit", "cfm_interestbill", interestPks.toArray(), operateOption);
        }
        // 删除租金支付单
        if (null != rentPayBills && rentPayBills.length > 0) {
            for (DynamicObject repaymentBill : rentPayBills) {
                // Credit-limit returns are cancelled bill by bill while the bills still exist,
                // before they are deleted.
                RepaymentbillHelper.batchCancelReturnCreditLimit(repaymentBill);
            }
            Set<Long> repaymentPks = new HashSet<>(rentPayBills.length);
            for (DynamicObject repaymentBill : rentPayBills) {
                repaymentPks.add((Long) repaymentBill.getPkValue());
            }
            // 撤销担保占用的归还
            RepaymentbillHelper.cancelReturnGuaranteeUse(rentPayBills);

            logger.info("---delete repaymentDelBills--------------" + repaymentPks.size());

            // This deletion runs only after both the credit-limit returns and the guarantee
            // returns have been cancelled.
            TmcOperateServiceHelper.execOperate("deleteinit", "fl_rentpaybill", repaymentPks.toArray(), operateOption);
        }
        // 如果有则进行删除
        if (!EmptyUtil.isEmpty(receiptBills)) {
            // Receipt bills are deleted last, after the interest and rent-pay bills that were
            // found through them.
            Set<Long> loanPkList = receiptBills.stream().map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
            logger.info("---delete loanDelBills--------------" + loanPkList.size());
            TmcOperateServiceHelper.execOperate("deleteinit", "fl_receiptbill", loanPkList.toArray(), operateOption);
        }

        for (DynamicObject contract : dataEntities) {
            //释放额度占用
            cancelCreditLimit(contract);
            // 租金支付计划
            DynamicObjectCollection rentPlan = contract.getDynamicObjectCollection("entry_rentplan");
            // Only rent-plan rows whose executestatus counts as executed feed the paid total.
            List<DynamicObject> executedPlans = rentPlan.stream().filter(f -> ExecuteStatusEnum.isExecuted(f.getString("executestatus"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(executedPlans)) {
                // get() cannot fail because the list was checked to be non-empty. Example: amount
                // 1000 with executed principals 300 and 200 gives payedrent 500 and unpayedrent
                // 500.
                BigDecimal payedrent = executedPlans.stream().map(o -> o.getBigDecimal("principal")).reduce(BigDecimal::add).get();
                contract.set("payedrent", payedrent);
                contract.set("unpayedrent", contract.getBigDecimal("amount").subtract(payedrent));
            } else {
                // With no executed row, nothing is paid and the whole amount is still unpaid.
                contract.set("payedrent", 0);
                contract.set("unpayedrent", contract.getBigDecimal("amount"));
            }
            // 清空结清日期
            contract.set("closeoffdate", null);

        }
    }

    /**
     * 释放额度占用
     */
    private void cancelCreditLimit(DynamicObject contract) {
        // A release is attempted only when the contract references a credit limit.
        if (EmptyUtil.isNoEmpty(contract.getDynamicObject("creditlimit"))) {
            CreditLimitServiceHelper.cancelCreditLimit(contract, null, false);
        }
    }
}
