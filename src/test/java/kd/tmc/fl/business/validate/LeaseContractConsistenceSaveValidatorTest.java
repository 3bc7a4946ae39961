/*
 * Save check of a lease contract, run as the host runs it on the bills of a save.
 */
package kd.tmc.fl.business.validate;

import static kd.tmc.fl.example.LeaseExample.bill;
import static kd.tmc.fl.example.LeaseExample.day;
import static kd.tmc.fl.example.LeaseExample.row;
import static kd.tmc.fl.LeaseFixtures.validate;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fl.business.validate.consistence.LeaseContractConsistenceSaveValidator;

/**
 * Runs the lease contract save check on two contracts in one call and asserts each contract's
 * messages in order. Every contract starts from a builder that meets the rules, and each test
 * breaks or keeps rules by overriding fields and adding plan rows.
 */
class LeaseContractConsistenceSaveValidatorTest {

    /**
     * amount equals repurchaseamt at 3000, and the interest dates copy the lease dates, drawn in
     * sync.
     */
    private static DynamicObject contract(String startDate, String endDate) {
        return bill("fl_leasecontractbill", "startdate", day(startDate), "enddate", day(endDate),
                "amount", 3000, "repurchaseamt", 3000, "issyncdraw", true,
                "startintdate", day(startDate), "expiredate", day(endDate));
    }

    @Test
    void reportsEachBrokenRuleOnItsOwnContract() {
        DynamicObject endBeforeStart = contract("2026-12-31", "2026-01-01");
        // Its expiredate also falls before startintdate, yet only the lease-date message is
        // expected, because issyncdraw is false.
        endBeforeStart.set("issyncdraw", false);
        DynamicObject faulty = contract("2026-01-01", "2026-12-31");
        faulty.set("expiredate", day("2025-12-31"));
        // The expire date falls a day before the interest start, and 3500 exceeds the 3000 amount.
        faulty.set("repurchaseamt", 3500);
        row(faulty, "entry_rentplan", "startrevdate", day("2026-01-01"), "endrevdate", day("2026-06-30"));
        // Row 2 also ends past the contract end of 2026-12-31.
        row(faulty, "entry_rentplan", "startrevdate", day("2026-06-30"), "endrevdate", day("2027-01-31"));

        List<List<String>> messages = validate(new LeaseContractConsistenceSaveValidator(), endBeforeStart, faulty);

        assertEquals(Arrays.asList("“租赁结束日”应晚于或等于“租赁开始日”。"), messages.get(0));
        // Row 2 starting on row 1's end is reported from both rows.
        assertEquals(Arrays.asList("“到期日期”应晚于或等于“起息日期”。",
                "租金支付计划分录第1行：“受益期止”的日期应早于下一行的“受益期始”日期。",
                "租金支付计划分录第2行：“受益期始”的日期应晚于上一行的“受益期止”的日期。",
                "租金支付计划分录第2行：“受益期止”的日期应满足条件：不早于合同的“租赁开始日”，且不晚于合同的“租赁结束日”。",
                "“留购价款”应小于或等于“租赁本金”。"), messages.get(1));
    }

    @Test
    void equalDatesAndAmountsPassButEqualInterestDatesFailWhenDrawnInSync() {
        // Equal lease dates and equal amounts pass, but with issyncdraw true the equal interest
        // dates still give a message.
        DynamicObject inSync = contract("2026-06-30", "2026-06-30");
        DynamicObject notInSync = contract("2026-06-30", "2026-06-30");
        notInSync.set("issyncdraw", false);
        // A single row starting on the contract start passes.
        row(notInSync, "entry_rentplan", "startrevdate", day("2026-06-30"));

        List<List<String>> messages = validate(new LeaseContractConsistenceSaveValidator(), inSync, notInSync);

        assertEquals(Arrays.asList("“到期日期”应晚于或等于“起息日期”。"), messages.get(0));
        assertEquals(Arrays.asList(), messages.get(1));
    }
}
