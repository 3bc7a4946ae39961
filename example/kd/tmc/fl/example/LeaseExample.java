/*
 * Does the host's part for the module's ten jobs, and no more: it saves a small set of bills into
 * the host stand-in's store, runs each validator, service and helper of the module on them the way
 * the host or a calling plug-in would, and prints what came back.
 */
package kd.tmc.fl.example;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.business.opservice.contract.init.LeaseContractInitUnAuditService;
import kd.tmc.fl.business.opservice.feeshare.LeaseFeeShareAuditService;
import kd.tmc.fl.business.validate.consistence.LeaseContractConsistenceSaveValidator;
import kd.tmc.fl.business.validate.transform.ContractTransformSubmitValidator;
import kd.tmc.fl.business.validate.transform.ContractTransformUnAuditValidator;

/**
 * 融资租赁模块示例：代替宿主平台调用校验器、操作服务与帮助类
 */
public class LeaseExample {
    /**
     * Entity names used more than once; RECEIPT is also the store key whose size step [4] prints.
     */
    private static final String CONTRACT = "fl_leasecontractbill";
    private static final String RECEIPT = "fl_receiptbill";

    /**
     * The jobs run as [1]-[3], [6]-[10], [5], [4] rather than by number. Step [4] deletes the
     * receipt, rent-pay and interest bills that steps [6]-[8] read, so it comes last. Each step
     * reloads its bills from the store, so it sees what earlier steps saved.
     */
    public static void main(String[] args) {
        // The bills an operation would hand over.
        DynamicObject contract = saved(bill(CONTRACT, "billno", "FL-001", "contractstatus", "C", "amount", 3000,
                "repurchaseamt", 3500, "startinterestrate", new BigDecimal("0.05"), "issyncdraw", true,
                "startdate", day("2026-01-01"), "enddate", day("2026-12-31"), "startintdate", day("2026-01-01"),
                "expiredate", day("2026-12-31"), "closeoffdate", day("2026-12-31"),
                "finproduct", saved(bill("fl_finproduct", "financeleasetype", "financelease")),
                "creditlimit", saved(bill("cfm_creditlimit"))));
        // These rent rows match LeaseFixtures.contract(). Each has principal 1000 and interest 50,
        // 40 and 30, so rentamt is 1050, 1040 and 1030, and only the first row is executed.
        addRentPlan(contract, "2026-04-30", "2026-01-01", 1000, 50, "1");
        addRentPlan(contract, "2026-08-31", "2026-05-01", 1000, 40, "0");
        addRentPlan(contract, "2026-12-31", "2026-09-01", 1000, 30, "0");
        // Only the first lease item is pushed to an asset card, and it is the one the change
        // request alters.
        row(contract, "entry_leaseinfo", "l_leasehold", "挖掘机", "l_assetcount", 2, "l_pushrealcard", true);
        row(contract, "entry_leaseinfo", "l_leasehold", "起重机", "l_assetcount", 1, "l_pushrealcard", false);
        // Saving again stores the rent-plan and lease-info rows added since the first save.
        saved(contract);

        // The change request: the executed row's interest, the pushed item's count and the third
        // row's benefit start are changed.
        DynamicObject transform = transformOf(contract);
        // The request holds row copies, so these edits leave the saved contract unchanged.
        transform.getDynamicObjectCollection("entry_rentplan").get(0).set("intamt", 60);
        // 2026-08-31 is the second row's endrevdate, because addRentPlan sets endrevdate to the
        // pay date. So the third row's benefit start no longer falls after the previous row's end.
        transform.getDynamicObjectCollection("entry_rentplan").get(2).set("startrevdate", day("2026-08-31"));
        transform.getDynamicObjectCollection("entry_leaseinfo").get(0).set("l_assetcount", 3);
        saved(transform);
        // A change-history record keyed to the request through applyid, holding the unchanged
        // contract in billinfo.
        saved(bill(BillChangeHistoryHelper.ENTITY_NAME, "applyid", transform.getPkValue(), "entityname", CONTRACT,
                "billinfo", contract));

        // Two receipts draw 1000 and 2000 of the contract's 3000 and were created a month apart.
        // receipt() derives their plan rows from the contract's rent plan.
        DynamicObject receipt1 = saved(receipt(contract, "1000.00", "2026-01-01"));
        DynamicObject receipt2 = saved(receipt(contract, "2000.00", "2026-02-01"));
        // The pay date 2026-08-31 and amount 1000 equal the second rent row's paydate and
        // principal, which is the pair the helper tests show a payment must match.
        DynamicObject rentPay = bill("fl_rentpaybill", "loancontractbill", contract, "bizdate", day("2026-08-31"),
                "amount", 1000);
        // The payment reaches the receipts only through these loans rows, both for the write-back
        // in step [7] and for the cancelled returns in step [4].
        row(rentPay, "loans", "e_loanbill", receipt1);
        row(rentPay, "loans", "e_loanbill", receipt2);
        saved(rentPay);
        // An interest bill sourced from the first receipt, which step [4] is expected to delete
        // along with that receipt.
        saved(bill("cfm_interestbill", "sourcebillid", receipt1.getPkValue()));

        // The locked first row stays out of the split at audit; each of the two unlocked rows is
        // expected to become one fee-share bill, as the service test shows.
        DynamicObject feeShare = bill("fl_leasefeeshare", "conbillno", contract, "irr", new BigDecimal("0.0625"),
                "org", saved(bill("bos_org")));
        row(feeShare, "entryentity", "e_islock", true, "e_startdate", day("2026-01-01"), "e_principal", 1000);
        row(feeShare, "entryentity", "e_islock", false, "e_startdate", day("2026-05-01"), "e_principal", 1000);
        row(feeShare, "entryentity", "e_islock", false, "e_startdate", day("2026-09-01"), "e_principal", 1000);
        saved(feeShare);

        // 1-3: the validators, on the loaded bills.
        validate("[1] save check of the contract", new LeaseContractConsistenceSaveValidator(), load(contract));
        validate("[2] submit check of the change request", new ContractTransformSubmitValidator(), load(transform));
        validate("[3] un-audit check of the change request", new ContractTransformUnAuditValidator(), load(transform));

        // 6-8: the rent payment written back, then the receipt plans rebuilt; the caller saves.
        PayPlanUpdateHelper.updateContractRentPayPlan(new DynamicObject[]{load(rentPay)}, "1");
        DynamicObject paidContract = load(contract);
        System.out.println("[6] contract rent plan statuses " + column(paidContract, "entry_rentplan", "executestatus")
                + ", payedrent " + paidContract.get("payedrent") + ", unpayedrent " + paidContract.get("unpayedrent"));
        // In each receipt named by the loans rows, the first repayment row and first interest row
        // dated on the payment's bizdate are marked; here those are the 2026-08-31 rows.
        PayPlanUpdateHelper.updateReceiptPayPlan(new DynamicObject[]{load(rentPay)}, "1");
        System.out.println("[7] receipt repayment states " + column(load(receipt1), "repayplan_entry", "exrepaymentdate", "repaystate")
                + " and " + column(load(receipt2), "repayplan_entry", "exrepaymentdate", "repaystate")
                + ", interest states " + column(load(receipt1), "interest_entry", "interesdate", "intstate"));
        // paidContract already has rows one and two executed, so only the 2026-12-31 row is
        // pending. It is split between the two status-C receipts by draw amount, 1000 and 2000 of
        // 3000. The returned bills are not stored until the save below.
        DynamicObject[] rebuilt = PayPlanUpdateHelper.updateReceiptPlan(paidContract, null).toArray(new DynamicObject[0]);
        SaveServiceHelper.save(rebuilt);
        for (DynamicObject receipt : rebuilt) {
            System.out.println("[8] receipt #" + receipt.getPkValue() + " (draw " + receipt.get("drawamount")
                    + ") repayment rows " + column(receipt, "repayplan_entry", "exrepaymentdate", "exdrawamount", "repaystate")
                    + ", interest rows " + column(receipt, "interest_entry", "interesdate", "interestcalamount", "intstate"));
        }

        // 9-10: the checks and the change-form marks another plug-in asks for.
        System.out.println("[9] status ok " + PayPlanUpdateHelper.validateContractStatus(contract.getPkValue())
                + ", finance lease " + PayPlanUpdateHelper.isFinLeaseTypeContract(contract.getPkValue())
                + ", 2027-01-15 outside the term " + PayPlanUpdateHelper.isNotBetweenDate(paidContract, day("2027-01-15")));
        // Rows 0 and 2 are the request's changed rent rows. The first call uses the single-row
        // overload and the second the array overload. The cell style marks intamt in row 0, the
        // value changed above.
        EntryGrid grid = new EntryGrid();
        ContractTransformHelper.setGridBackgroundColor(grid, 0);
        ContractTransformHelper.setGridBackgroundColor(grid, new int[]{2});
        CellStyle style = ContractTransformHelper.buildCellStyle("intamt", 0);
        System.out.println("[10] tinted rows " + grid.getRowBackcolors() + ", cell style "
                + style.getFieldKey() + "/" + style.getRow() + "/" + style.getBackColor());

        // 5: the fee-share audit, then the host's save.
        DynamicObject[] feeShares = {load(feeShare)};
        // The service works on loaded copies, and only the save below stores them. The contract's
        // irr is expected to become 0.0625, and the listing should show the schedule itself from
        // 2026-05-01 plus a new bill from 2026-09-01.
        new LeaseFeeShareAuditService().process(feeShares);
        SaveServiceHelper.save(feeShares);
        // RELATIONS and WHITE_LIST are static lists, so they print everything recorded so far in
        // this run.
        System.out.println("[5] contract irr " + load(contract).get("irr") + ", fee-share bills "
                + Arrays.toString(QueryServiceHelper.STORE.get("fl_leasefeeshare").values().stream()
                .map(b -> "#" + b.getPkValue() + " from " + b.get("periodstartdate")).toArray())
                + ", relations " + TmcBotpHelper.RELATIONS + ", white list " + VoucherHelper.WHITE_LIST);

        // 4: the initialisation un-audit, then the host's save.
        DynamicObject[] contracts = {load(contract)};
        // The service test expects these results: both receipts, the rent-pay bill and the
        // interest bill deleted; payedrent 1000 and unpayedrent 2000; closeoffdate cleared; and
        // the cancelled return plus the credit-limit release recorded.
        new LeaseContractInitUnAuditService().process(contracts);
        SaveServiceHelper.save(contracts);
        DynamicObject unAudited = load(contract);
        System.out.println("[4] receipt bills left " + QueryServiceHelper.STORE.get(RECEIPT).size()
                + ", rent-pay bills left " + QueryServiceHelper.STORE.get("fl_rentpaybill").size()
                + ", interest bills left " + QueryServiceHelper.STORE.get("cfm_interestbill").size()
                + ", payedrent " + unAudited.get("payedrent") + ", unpayedrent " + unAudited.get("unpayedrent")
                + ", closeoffdate " + unAudited.get("closeoffdate"));
        System.out.println("[4] credit limit told " + CreditLimitServiceHelper.TOLD + ", guarantee told " + GuaranteeUseHelper.TOLD);
    }

    /**
     * Wraps the bill as an extended entity and runs the validator over an array of one. It then
     * prints the messages recorded against that entity.
     */
    private static void validate(String title, AbstractTmcBizOppValidator validator, DynamicObject bill) {
        ExtendedDataEntity entity = new ExtendedDataEntity(bill);
        validator.validate(new ExtendedDataEntity[]{entity});
        System.out.println(title + ": " + validator.getErrorMessages(entity));
    }

    /**
     * Builds an unsaved status-C receipt with one repayment row and one interest row per rent row.
     * Each row carries the rent row's pay date and execute status, with its amount scaled by draw
     * / contract amount at four places. For 1000 of 3000 the ratio is 0.3333, giving 333.30
     * principal and 50 × 0.3333 = 16.665, rounded HALF_UP to 16.67 interest. A zero contract
     * amount throws ArithmeticException.
     */
    private static DynamicObject receipt(DynamicObject contract, String drawAmount, String createTime) {
        DynamicObject receipt = bill(RECEIPT, "sourcebillid", contract.getPkValue(), "billstatus", "C",
                "drawamount", new BigDecimal(drawAmount), "createtime", day(createTime));
        BigDecimal ratio = new BigDecimal(drawAmount).divide(contract.getBigDecimal("amount"), 4, RoundingMode.HALF_UP);
        for (DynamicObject plan : contract.getDynamicObjectCollection("entry_rentplan")) {
            row(receipt, "repayplan_entry", "exrepaymentdate", plan.get("paydate"), "repaystate", plan.get("executestatus"),
                    "exdrawamount", plan.getBigDecimal("principal").multiply(ratio).setScale(2, RoundingMode.HALF_UP));
            row(receipt, "interest_entry", "interesdate", plan.get("paydate"), "intstate", plan.get("executestatus"),
                    "interestcalamount", plan.getBigDecimal("intamt").multiply(ratio).setScale(2, RoundingMode.HALF_UP));
        }
        return receipt;
    }

    /*
     * The builders below are the host's part too: the tests build their bills with them.
     */
    public static void addRentPlan(DynamicObject contract, String payDate, String startRevDate, int principal,
                                    int intAmt, String executeStatus) {
        row(contract, "entry_rentplan", "paydate", day(payDate), "startrevdate", day(startRevDate),
                "endrevdate", day(payDate), "principal", principal, "intamt", intAmt,
                "rentamt", principal + intAmt, "executestatus", executeStatus);
    }

    /**
     * A change request of the contract with copies of its term, amount, rent plan and lease info.
     */
    public static DynamicObject transformOf(DynamicObject contract) {
        DynamicObject transform = bill("fl_contracttransform", "loancontractbill", contract,
                "amount", contract.get("amount"), "startdate", contract.get("startdate"), "enddate", contract.get("enddate"));
        for (String entryName : new String[]{"entry_rentplan", "entry_leaseinfo"}) {
            contract.getDynamicObjectCollection(entryName).forEach(row -> transform.getDynamicObjectCollection(entryName).add(row.copy()));
        }
        return transform;
    }

    /**
     * Creates an unsaved bill of the named entity type and applies the name/value pairs.
     */
    public static DynamicObject bill(String entityName, Object... namesAndValues) {
        return fill(new DynamicObject(EntityMetadataCache.getDataEntityType(entityName)), namesAndValues);
    }

    /**
     * Appends a new row to the named entry and applies the pairs to it.
     */
    public static void row(DynamicObject bill, String entryName, Object... namesAndValues) {
        fill(bill.getDynamicObjectCollection(entryName).addNew(), namesAndValues);
    }

    /**
     * Reads the varargs as name, value, name, value. An odd count throws
     * ArrayIndexOutOfBoundsException, a non-String name throws ClassCastException, and a repeated
     * name keeps its last value.
     */
    private static DynamicObject fill(DynamicObject object, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.set((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return object;
    }

    /**
     * Returns the same object it saves, so builders can nest inside it and callers can then read
     * its primary key.
     */
    public static DynamicObject saved(DynamicObject bill) {
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Fetches the stored copy by the bill's entity alias and id and takes the first match, so
     * callers see what saves and services wrote.
     */
    public static DynamicObject load(DynamicObject bill) {
        return QueryServiceHelper.load(bill.getDynamicObjectType().getAlias(),
                new QFilter("id", "=", bill.getPkValue()).toArray())[0];
    }

    /**
     * Renders one entry as a list of rows, each row being the named fields joined by spaces. For
     * date, amount and state that looks like [2026-08-31 875.0000000000 0, 2026-12-31
     * 875.0000000000 0].
     */
    public static String column(DynamicObject bill, String entryName, String... fields) {
        DynamicObjectCollection rows = bill.getDynamicObjectCollection(entryName);
        return Arrays.toString(rows.stream().map(row -> Arrays.stream(fields).map(row::getString)
                .collect(Collectors.joining(" "))).toArray());
    }

    /**
     * Date.valueOf needs the yyyy-mm-dd form and throws IllegalArgumentException for anything
     * else.
     */
    public static Date day(String date) {
        return Date.valueOf(date);
    }
}
