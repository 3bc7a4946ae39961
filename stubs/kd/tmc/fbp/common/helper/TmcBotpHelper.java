/*
 * Plain stand-in for the host's treasury framework bill-relation helper, written from this
 * module's calls: it keeps each relation it is told, one line each.
 */
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class TmcBotpHelper {
    /** "source#id -> target#id", one line a relation. */
    public static final List<String> RELATIONS = new ArrayList<>();

    public static void batchSaveRelation(String sourceEntity, String targetEntity, List<Pair<Long, Long>> sourceTargetIds) {
        for (Pair<Long, Long> ids : sourceTargetIds) {
            RELATIONS.add(sourceEntity + "#" + ids.getLeft() + " -> " + targetEntity + "#" + ids.getRight());
        }
    }
}
