/*
 * Bills and runs the tests share: a lease contract with three rent-plan rows (the first executed)
 * and two lease items (the first pushed to an asset card), and a validator run as the host runs it.
 */
package kd.tmc.fl;

import static kd.tmc.fl.example.LeaseExample.addRentPlan;
import static kd.tmc.fl.example.LeaseExample.bill;
import static kd.tmc.fl.example.LeaseExample.day;
import static kd.tmc.fl.example.LeaseExample.row;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class LeaseFixtures {

    public static DynamicObject contract() {
        DynamicObject contract = bill("fl_leasecontractbill", "contractstatus", "C", "amount", 3000,
                "startdate", day("2026-01-01"), "enddate", day("2026-12-31"), "startinterestrate", new BigDecimal("0.05"));
        addRentPlan(contract, "2026-04-30", "2026-01-01", 1000, 50, "1");
        addRentPlan(contract, "2026-08-31", "2026-05-01", 1000, 40, "0");
        addRentPlan(contract, "2026-12-31", "2026-09-01", 1000, 30, "0");
        row(contract, "entry_leaseinfo", "l_leasehold", "挖掘机", "l_assetcount", 2, "l_pushrealcard", true);
        row(contract, "entry_leaseinfo", "l_leasehold", "起重机", "l_assetcount", 1, "l_pushrealcard", false);
        return contract;
    }

    /** The messages the validator gave each bill, in the bills' order. */
    public static List<List<String>> validate(AbstractTmcBizOppValidator validator, DynamicObject... bills) {
        ExtendedDataEntity[] entities = Arrays.stream(bills).map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
        validator.validate(entities);
        return Arrays.stream(entities).map(validator::getErrorMessages).collect(Collectors.toList());
    }
}
