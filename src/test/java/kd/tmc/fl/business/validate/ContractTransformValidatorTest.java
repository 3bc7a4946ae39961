/*
 * Submit and un-audit checks of a contract change request, run as the host runs them, and the
 * marks the change form puts on changed rows and cells.
 */
package kd.tmc.fl.business.validate;

import static kd.tmc.fl.LeaseFixtures.contract;
import static kd.tmc.fl.LeaseFixtures.validate;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformSubmitValidator_0;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformSubmitValidator_1;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformSubmitValidator_2;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformSubmitValidator_3;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformSubmitValidator_5;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformUnAuditValidator_1;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.ContractTransformUnAuditValidator_2;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.LeaseContractSubmitValidator_2;
import static kd.tmc.fl.business.resource.FlBusinessResourceEnum.RentPlanBillSaveValidator_5;
import static kd.tmc.fl.example.LeaseExample.bill;
import static kd.tmc.fl.example.LeaseExample.day;
import static kd.tmc.fl.example.LeaseExample.saved;
import static kd.tmc.fl.example.LeaseExample.transformOf;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.tmc.fbp.common.helper.BillChangeHistoryHelper;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.validate.transform.ContractTransformSubmitValidator;
import kd.tmc.fl.business.validate.transform.ContractTransformUnAuditValidator;

/**
 * Checks, through the shared validate fixture, what the submit and un-audit validators report for
 * a change request built from a contract, and what the change helper puts on a grid. Each test
 * edits plan rows (entry_rentplan) or lease-info rows (entry_leaseinfo) of the request by 0-based
 * index. It then asserts the exact messages in order, so reordering the checks inside a validator
 * breaks these tests.
 */
class ContractTransformValidatorTest {

    private static DynamicObject plan(DynamicObject transform, int index) {
        return transform.getDynamicObjectCollection("entry_rentplan").get(index);
    }

    private static DynamicObject leaseInfo(DynamicObject transform, int index) {
        return transform.getDynamicObjectCollection("entry_leaseinfo").get(index);
    }

    /**
     * Takes the first list, the one for the single request passed in.
     */
    private static List<String> submit(DynamicObject transform) {
        return validate(new ContractTransformSubmitValidator(), transform).get(0);
    }

    private static List<String> unAudit(DynamicObject transform) {
        return validate(new ContractTransformUnAuditValidator(), transform).get(0);
    }

    @Test
    void submitReportsChangesToFixedDataAndBrokenPlanRules() {
        DynamicObject transform = transformOf(saved(contract()));
        // The test expects four messages in a fixed order from these edits.
        plan(transform, 0).set("intamt", 60);
        plan(transform, 2).set("principal", 900);
        plan(transform, 2).set("endrevdate", day("2027-01-31"));
        leaseInfo(transform, 0).set("l_assetcount", 3);

        // RentPlanBillSaveValidator_5 gets 3, the 1-based number of plan row index 2.
        assertEquals(Arrays.asList(ContractTransformSubmitValidator_1.loadKDString(),
                ContractTransformSubmitValidator_2.loadKDString(), RentPlanBillSaveValidator_5.loadKDString(3),
                ContractTransformSubmitValidator_0.loadKDString()), submit(transform));
    }

    @Test
    void submitLetsPendingRowsAndUnpushedItemsChange() {
        DynamicObject transform = transformOf(saved(contract()));
        // Both edits are expected to pass without a message; the test name treats them as a
        // pending row and an unpushed item.
        plan(transform, 1).set("notes", "延期");
        leaseInfo(transform, 1).set("l_assetcount", 5);

        assertEquals(Collections.emptyList(), submit(transform));
    }

    @Test
    void repeatedPayDatesStopBeforeThePayPlanComparison() {
        DynamicObject transform = transformOf(saved(contract()));
        plan(transform, 0).set("intamt", 60);
        // Row 1's pay date repeats another row's, so the duplicate is reported for row 2 (1-based)
        // and then message 3 follows. The intamt edit on row 0, reported in the first test, is not
        // reported here.
        plan(transform, 1).set("paydate", day("2026-04-30"));

        assertEquals(Arrays.asList(ContractTransformSubmitValidator_5.loadKDString(2),
                ContractTransformSubmitValidator_3.loadKDString()), submit(transform));
    }

    @Test
    void submitNeedsLeaseInfoAndSkipsRequestsWithoutAStoredContract() {
        DynamicObject noLeaseInfo = transformOf(saved(contract()));
        noLeaseInfo.getDynamicObjectCollection("entry_leaseinfo").clear();
        DynamicObject notStored = transformOf(contract());
        // Stub ids count up from 100001, so no stored bill has id -1, and the lease-info edit
        // below is expected to go unreported.
        notStored.getDynamicObject("loancontractbill").set("id", -1L);
        leaseInfo(notStored, 0).set("l_assetcount", 3);

        // One call takes both bills and returns one list for each, in the order given.
        assertEquals(Arrays.asList(Arrays.asList(LeaseContractSubmitValidator_2.loadKDString()), Collections.emptyList()),
                validate(new ContractTransformSubmitValidator(), noLeaseInfo, notStored));
    }

    @Test
    void unAuditComparesThePlanWithTheLastHistoryAndLeaseInfoWithTheContract() {
        DynamicObject contract = saved(contract());
        DynamicObject transform = saved(transformOf(contract));
        // A record is found by applyid and entityname, so both must name this request and the
        // contract entity; billinfo holds the snapshot.
        saved(bill(BillChangeHistoryHelper.ENTITY_NAME, "applyid", transform.getPkValue(),
                "entityname", "fl_leasecontractbill", "billinfo", contract));
        // copy is deep, so the row-1 edit leaves the contract and the first snapshot untouched.
        // The test relies on this later record being taken as the last one, so the request's plan
        // differs from it.
        DynamicObject changedContract = saved(contract.copy());
        plan(changedContract, 1).set("principal", 800);
        saved(bill(BillChangeHistoryHelper.ENTITY_NAME, "applyid", transform.getPkValue(),
                "entityname", "fl_leasecontractbill", "billinfo", changedContract));
        leaseInfo(transform, 0).set("l_assetcount", 3);

        assertEquals(Arrays.asList(ContractTransformUnAuditValidator_2.loadKDString(),
                ContractTransformUnAuditValidator_1.loadKDString()), unAudit(transform));
    }

    @Test
    void unAuditWithoutHistoryComparesLeaseInfoOnly() {
        DynamicObject transform = saved(transformOf(saved(contract())));
        // With no history record this plan edit goes unreported; only the lease-info edit is.
        plan(transform, 1).set("principal", 800);
        leaseInfo(transform, 0).set("l_assetcount", 3);

        assertEquals(Arrays.asList(ContractTransformUnAuditValidator_1.loadKDString()), unAudit(transform));
    }

    @Test
    void marksChangedRowsAndCells() {
        EntryGrid grid = new EntryGrid();
        ContractTransformHelper.setGridBackgroundColor(grid, 1);
        ContractTransformHelper.setGridBackgroundColor(grid, new int[]{3, 4});
        CellStyle style = ContractTransformHelper.buildCellStyle("principal", 2);

        String color = ContractTransformHelper.COLOR_GRID_COLOR;
        // The grid keeps rows in a TreeMap, so they print in ascending index order.
        assertEquals("{1=" + color + ", 3=" + color + ", 4=" + color + "}", grid.getRowBackcolors().toString());
        assertEquals(Arrays.asList("principal", 2, color), Arrays.asList(style.getFieldKey(), style.getRow(), style.getBackColor()));
    }
}
