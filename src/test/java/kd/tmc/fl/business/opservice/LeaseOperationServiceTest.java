/*
 * The initialisation un-audit of a contract and the audit of a fee-share schedule, each run as the
 * host runs an operation: the service's process on the loaded bills, then the host's save.
 */
package kd.tmc.fl.business.opservice;

import static kd.tmc.fl.LeaseFixtures.contract;
import static kd.tmc.fl.example.LeaseExample.bill;
import static kd.tmc.fl.example.LeaseExample.day;
import static kd.tmc.fl.example.LeaseExample.load;
import static kd.tmc.fl.example.LeaseExample.row;
import static kd.tmc.fl.example.LeaseExample.saved;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.GuaranteeUseHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.VoucherHelper;
import kd.tmc.fl.business.opservice.contract.init.LeaseContractInitUnAuditService;
import kd.tmc.fl.business.opservice.feeshare.LeaseFeeShareAuditService;

/**
 * The store, TOLD, RELATIONS and WHITE_LIST are static and shared by every test in the run. So the
 * assertions look up entries by this test's ids, or compare sizes before and after, rather than
 * expecting exact contents.
 */
class LeaseOperationServiceTest {

    /**
     * True while the store's map for the bill's entity still holds the bill's id, meaning the bill
     * was not deleted.
     */
    private static boolean isStored(DynamicObject bill) {
        return QueryServiceHelper.STORE.get(bill.getDynamicObjectType().getAlias()).containsKey(bill.getPkValue());
    }

    /**
     * Runs the un-audit on a loaded copy, saves it, and returns the reloaded result.
     */
    private static DynamicObject unAuditInit(DynamicObject contract) {
        DynamicObject[] contracts = {load(contract)};
        new LeaseContractInitUnAuditService().process(contracts);
        SaveServiceHelper.save(contracts);
        return load(contract);
    }

    @Test
    void initUnAuditDeletesTheInitialBillsAndRecomputesTheRentTotals() {
        DynamicObject contract = contract();
        // The credit limit is saved so the release message can name its id, and closeoffdate is
        // set so that clearing it shows.
        DynamicObject creditLimit = saved(bill("cfm_creditlimit"));
        contract.set("creditlimit", creditLimit);
        contract.set("closeoffdate", day("2026-12-31"));
        saved(contract);
        DynamicObject receipt1 = saved(bill("fl_receiptbill", "sourcebillid", contract.getPkValue()));
        DynamicObject receipt2 = saved(bill("fl_receiptbill", "sourcebillid", contract.getPkValue()));
        // This receipt is sourced from another contract id, so it must survive.
        DynamicObject otherReceipt = saved(bill("fl_receiptbill", "sourcebillid", -1L));
        // The rent-pay bill names no contract and is reached only through the receipts in its
        // loans rows.
        DynamicObject rentPay = bill("fl_rentpaybill");
        row(rentPay, "loans", "e_loanbill", receipt1);
        row(rentPay, "loans", "e_loanbill", receipt2);
        saved(rentPay);
        DynamicObject interest = saved(bill("cfm_interestbill", "sourcebillid", receipt1.getPkValue()));

        DynamicObject unAudited = unAuditInit(contract);

        // The order here is receipt1, receipt2, otherReceipt, rentPay, interest.
        assertEquals(Arrays.asList(false, false, true, false, false), Stream.of(receipt1, receipt2, otherReceipt,
                rentPay, interest).map(LeaseOperationServiceTest::isStored).collect(Collectors.toList()));
        // 1000 matches the executed row's principal rather than its 1050 rent amount, and 2000
        // matches the other two rows' principals.
        assertEquals(Arrays.asList(new BigDecimal("1000"), new BigDecimal("2000"), null), Arrays.asList(
                unAudited.get("payedrent"), unAudited.get("unpayedrent"), unAudited.get("closeoffdate")));
        // The message names the rent-pay bill and its receipt ids in loans-row order.
        String cancelled = "cancel return fl_rentpaybill#" + rentPay.getPkValue()
                + " loans[" + receipt1.getPkValue() + ", " + receipt2.getPkValue() + "]";
        assertTrue(CreditLimitServiceHelper.TOLD.contains(cancelled));
        assertTrue(GuaranteeUseHelper.TOLD.contains(cancelled));
        // Because the contract has a credit limit, its own use of that limit is released too.
        assertTrue(CreditLimitServiceHelper.TOLD.contains("release fl_leasecontractbill#" + contract.getPkValue()
                + " creditlimit#" + creditLimit.getPkValue()));
    }

    @Test
    void initUnAuditWithoutReceiptsOrExecutedRowsDeletesNothingAndLeavesTheAmountUnpaid() {
        DynamicObject contract = contract();
        // The fixture's one executed row is set pending and no receipts are saved, so there is
        // nothing to delete or report.
        contract.getDynamicObjectCollection("entry_rentplan").get(0).set("executestatus", "0");
        saved(contract);
        // Counts bills of every entity in the store, to show that the un-audit deleted none.
        int stored = QueryServiceHelper.STORE.values().stream().mapToInt(Map::size).sum();
        int told = CreditLimitServiceHelper.TOLD.size();

        DynamicObject unAudited = unAuditInit(contract);

        assertEquals(stored, QueryServiceHelper.STORE.values().stream().mapToInt(Map::size).sum());
        assertEquals(told, CreditLimitServiceHelper.TOLD.size());
        // With no executed row, all 3000 stays unpaid.
        assertEquals(Arrays.asList(0, 3000), Arrays.asList(unAudited.getInt("payedrent"), unAudited.getInt("unpayedrent")));
    }

    @Test
    void feeShareAuditCopiesIrrAndSplitsEachUnlockedRowIntoABill() {
        DynamicObject contract = saved(contract());
        DynamicObject org = saved(bill("bos_org"));
        DynamicObject schedule = bill("fl_leasefeeshare", "conbillno", contract, "irr", new BigDecimal("0.0625"), "org", org);
        // The locked first row has no principal and stays out of the split.
        row(schedule, "entryentity", "e_islock", true, "e_startdate", day("2026-01-01"));
        row(schedule, "entryentity", "e_islock", false, "e_startdate", day("2026-05-01"), "e_principal", 1000);
        row(schedule, "entryentity", "e_islock", false, "e_startdate", day("2026-09-01"), "e_principal", 1000);
        saved(schedule);

        DynamicObject[] schedules = {load(schedule)};
        new LeaseFeeShareAuditService().process(schedules);
        SaveServiceHelper.save(schedules);

        // The schedule's irr is copied onto the contract.
        assertEquals(new BigDecimal("0.0625"), load(contract).get("irr"));
        List<DynamicObject> bills = Arrays.asList(QueryServiceHelper.load("fl_leasefeeshare",
                new QFilter("conbillno", "=", contract.getPkValue()).toArray()));
        // The schedule keeps its id and takes the first unlocked row's start and principal, and a
        // new bill takes the second; neither keeps entry rows. The check relies on load returning
        // the schedule first.
        assertEquals(Arrays.asList(schedule.getPkValue() + " 2026-05-01 1000 0", "2026-09-01 1000 0"), bills.stream()
                .map(b -> (b == bills.get(0) ? b.getPkValue() + " " : "") + b.get("periodstartdate") + " "
                        + b.get("principal") + " " + b.getDynamicObjectCollection("entryentity").size())
                .collect(Collectors.toList()));
        Object newId = bills.get(1).getPkValue();
        // Only the new bill is linked to the contract. The space after the id stops a longer id
        // that starts with the same digits from matching.
        assertEquals(Arrays.asList("fl_leasecontractbill#" + contract.getPkValue() + " -> fl_leasefeeshare#" + newId),
                TmcBotpHelper.RELATIONS.stream().filter(r -> r.startsWith("fl_leasecontractbill#" + contract.getPkValue() + " "))
                        .collect(Collectors.toList()));
        // The new bill's audit is white-listed under the schedule's org.
        assertEquals(Arrays.asList("fl_leasefeeshare audit bill#" + newId + " org#" + org.getPkValue()),
                VoucherHelper.WHITE_LIST.stream().filter(w -> w.endsWith(" org#" + org.getPkValue())).collect(Collectors.toList()));
    }
}
