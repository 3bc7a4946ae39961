/*
 * Rent payments written back, receipt plans rebuilt and contract checks, each called as another
 * plug-in of the module calls them.
 */
package kd.tmc.fl.business.helper;

import static kd.tmc.fl.LeaseFixtures.contract;
import static kd.tmc.fl.example.LeaseExample.addRentPlan;
import static kd.tmc.fl.example.LeaseExample.bill;
import static kd.tmc.fl.example.LeaseExample.column;
import static kd.tmc.fl.example.LeaseExample.day;
import static kd.tmc.fl.example.LeaseExample.load;
import static kd.tmc.fl.example.LeaseExample.row;
import static kd.tmc.fl.example.LeaseExample.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Most tests build fresh bills from LeaseFixtures.contract() and read the helper's writes back
 * through load(). updateReceiptPlan is the exception: its returned bills are checked unsaved.
 */
class PayPlanUpdateHelperTest {

    private static DynamicObject rentPay(DynamicObject contract, String bizDate, int amount) {
        return bill("fl_rentpaybill", "loancontractbill", contract, "bizdate", day(bizDate), "amount", amount);
    }

    /**
     * Reads the stored contract as "statuses payedrent unpayedrent", for example "[1, 1, 0] 2090
     * 1030".
     */
    private static String rentState(DynamicObject contract) {
        DynamicObject stored = load(contract);
        return column(stored, "entry_rentplan", "executestatus") + " " + stored.get("payedrent") + " " + stored.get("unpayedrent");
    }

    /**
     * A receipt with no plan rows; only its draw amount, createtime and status vary between tests.
     */
    private static DynamicObject receipt(DynamicObject contract, String drawAmount, String createTime, String billStatus) {
        return bill("fl_receiptbill", "sourcebillid", contract.getPkValue(), "drawamount", new BigDecimal(drawAmount),
                "createtime", day(createTime), "billstatus", billStatus);
    }

    private static List<String> repayRows(List<DynamicObject> receipts) {
        return receipts.stream().map(r -> column(r, "repayplan_entry", "exrepaymentdate", "exdrawamount", "repaystate"))
                .collect(Collectors.toList());
    }

    @Test
    void paymentMarksItsContractRowAndRecomputesTheRent() {
        DynamicObject contract = saved(contract());

        PayPlanUpdateHelper.updateContractRentPayPlan(new DynamicObject[]{rentPay(contract, "2026-08-31", 1000)}, "1");

        // The payment's 2026-08-31 and 1000 match the second row, so payedrent is 1050 + 1040 =
        // 2090 and unpayedrent is the remaining 1030.
        assertEquals("[1, 1, 0] 2090 1030", rentState(contract));
    }

    @Test
    void contractRowMatchesOnlyOnEqualPayDateAndPrincipal() {
        DynamicObject contract = saved(contract());

        PayPlanUpdateHelper.updateContractRentPayPlan(new DynamicObject[]{rentPay(contract, "2026-08-31", 999),
                rentPay(contract, "2026-12-30", 1000)}, "1");

        // 999 misses the second row's principal and 2026-12-30 misses the third row's pay date.
        // Only the fixture's executed row counts: 1050 paid and 1040 + 1030 = 2070 unpaid.
        assertEquals("[1, 0, 0] 1050 2070", rentState(contract));
    }

    @Test
    void paymentMarksTheFirstMatchingReceiptRows() {
        // The receipt has two rows on 2026-08-31 and no contract, so only the loans row links it
        // to the payment.
        DynamicObject receipt = bill("fl_receiptbill");
        for (String date : new String[]{"2026-08-31", "2026-08-31", "2026-12-31"}) {
            row(receipt, "repayplan_entry", "exrepaymentdate", day(date), "repaystate", "0");
            row(receipt, "interest_entry", "interesdate", day(date), "intstate", "0");
        }
        saved(receipt);
        DynamicObject payment = bill("fl_rentpaybill", "bizdate", day("2026-08-31"));
        row(payment, "loans", "e_loanbill", receipt);

        PayPlanUpdateHelper.updateReceiptPayPlan(new DynamicObject[]{payment}, "1");

        DynamicObject stored = load(receipt);
        // Only the first of the two 2026-08-31 rows is marked, in both entries.
        assertEquals("[1, 0, 0] [1, 0, 0]", column(stored, "repayplan_entry", "repaystate") + " "
                + column(stored, "interest_entry", "intstate"));
    }

    @Test
    void receiptPlansShareEachPendingRowByDrawAmount() {
        DynamicObject contract = saved(contract());
        // The later receipt has an executed row that must survive and a pending row that must be
        // replaced. The 500.00 receipt has status A and is left out of both the split and the
        // result.
        DynamicObject later = receipt(contract, "375.00", "2026-02-01", "C");
        row(later, "repayplan_entry", "exrepaymentdate", day("2026-04-30"), "exdrawamount", 333, "repaystate", "1");
        row(later, "repayplan_entry", "exrepaymentdate", day("2026-08-31"), "exdrawamount", 333, "repaystate", "0");
        saved(later);
        DynamicObject earlier = saved(receipt(contract, "2625.00", "2026-01-15", "C"));
        saved(receipt(contract, "500.00", "2026-01-01", "A"));

        // Results come in createtime order, so the earlier receipt comes first even though it was
        // saved second.
        List<DynamicObject> receipts = PayPlanUpdateHelper.updateReceiptPlan(load(contract), null);

        // Each pending rent row of 1000 is split 2625 : 375 of the 3000 drawn. That gives 1000 ×
        // 0.875 = 875 and 1000 × 0.125 = 125 at ten places, while the executed 2026-04-30 row of
        // 333 stays as it was.
        assertEquals(Arrays.asList("[2026-08-31 875.0000000000 0, 2026-12-31 875.0000000000 0]",
                "[2026-04-30 333 1, 2026-08-31 125.0000000000 0, 2026-12-31 125.0000000000 0]"), repayRows(receipts));
        assertEquals(earlier.getPkValue(), receipts.get(0).getPkValue());
        // Interest follows the same share: 40 × 0.875 = 35 and 30 × 0.875 = 26.25.
        assertEquals("[2026-08-31 35.0000000000 0, 2026-12-31 26.2500000000 0]",
                column(receipts.get(0), "interest_entry", "interesdate", "interestcalamount", "intstate"));
    }

    @Test
    void settledContractGivesTheLastReceiptTheRemainderAndZeroRateNoInterest() {
        // A settled contract with three equal draws of 1.00 against an amount of 3.00 and a zero
        // start rate.
        DynamicObject contract = bill("fl_leasecontractbill", "contractstatus", "D", "amount", new BigDecimal("3.00"),
                "startinterestrate", 0);
        addRentPlan(contract, "2026-12-31", "2026-01-01", 100, 5, "0");
        saved(contract);
        for (String createTime : new String[]{"2026-01-01", "2026-01-02", "2026-01-03"}) {
            saved(receipt(contract, "1.00", createTime, "C"));
        }

        List<DynamicObject> receipts = PayPlanUpdateHelper.updateReceiptPlan(load(contract), null);

        // A third of 100 is 33.33333333 for the first two receipts. The last takes the remainder,
        // 100 − 66.66666666 = 33.33333334, so the shares add up to the row's principal.
        assertEquals(Arrays.asList("[2026-12-31 33.3333333300 0]", "[2026-12-31 33.3333333300 0]", "[2026-12-31 33.3333333400 0]"), repayRows(receipts));
        // With a start rate of zero, no interest rows are built.
        assertTrue(receipts.stream().allMatch(r -> r.getDynamicObjectCollection("interest_entry").isEmpty()));
    }

    @Test
    void initialReceiptRebuildsExecutedRowsAndNoPendingRowRebuildsNothing() {
        DynamicObject contract = saved(contract());
        // The initial receipt is passed in as the second argument rather than found by its source.
        DynamicObject initial = receipt(contract, "3000.00", "2026-01-01", "C");
        initial.set("isinit", true);
        saved(initial);
        // A second contract whose rows are all executed, saved in the call below under its own id.
        DynamicObject executed = contract();
        executed.getDynamicObjectCollection("entry_rentplan").forEach(r -> r.set("executestatus", "1"));

        List<DynamicObject> receipts = PayPlanUpdateHelper.updateReceiptPlan(load(contract), load(initial));

        // All three rows are rebuilt for the initial receipt, the executed one included. Each is
        // 1000, the whole row for a 3000 draw of 3000, and each is pending.
        assertEquals(Arrays.asList("[2026-04-30 1000.0000000000 0, 2026-08-31 1000.0000000000 0, 2026-12-31 1000.0000000000 0]"), repayRows(receipts));
        assertTrue(PayPlanUpdateHelper.updateReceiptPlan(saved(executed), null).isEmpty());
    }

    @Test
    void storedContractPassesTheChecks() {
        DynamicObject contract = contract();
        // The finance product is not saved but carries id 1L, and its financeleasetype makes the
        // contract a finance lease.
        contract.set("finproduct", bill("fl_finproduct", "id", 1L, "financeleasetype", "financelease"));
        saved(contract);

        assertTrue(PayPlanUpdateHelper.validateContractStatus(contract.getPkValue()));
        assertTrue(PayPlanUpdateHelper.isFinLeaseTypeContract(contract.getPkValue()));
        assertFalse(PayPlanUpdateHelper.isNotBetweenDate(contract, day("2026-06-30")));
    }

    @Test
    void contractChecksFollowStatusProductAndTerm() {
        DynamicObject registered = contract();
        registered.set("contractstatus", "B");
        DynamicObject settled = contract();
        settled.set("contractstatus", "D");

        // -1 names no stored contract and fails, status B passes, and status D fails. The saves
        // run inside this call, before the next assert reads registered's id.
        assertEquals(Arrays.asList(false, true, false), Arrays.asList(PayPlanUpdateHelper.validateContractStatus(-1L),
                PayPlanUpdateHelper.validateContractStatus(saved(registered).getPkValue()),
                PayPlanUpdateHelper.validateContractStatus(saved(settled).getPkValue())));
        // registered has no finance product.
        assertFalse(PayPlanUpdateHelper.isFinLeaseTypeContract(registered.getPkValue()));
        // Both term bounds are inclusive: 2026-01-01 and 2026-12-31 fall inside, the next day
        // falls outside, and a null date counts as outside.
        assertEquals(Arrays.asList(false, false, true, true), Arrays.asList(
                PayPlanUpdateHelper.isNotBetweenDate(registered, day("2026-01-01")),
                PayPlanUpdateHelper.isNotBetweenDate(registered, day("2026-12-31")),
                PayPlanUpdateHelper.isNotBetweenDate(registered, day("2027-01-01")),
                PayPlanUpdateHelper.isNotBetweenDate(registered, null)));
    }
}
