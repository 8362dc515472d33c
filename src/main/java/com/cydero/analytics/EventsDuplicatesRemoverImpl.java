/*
 * Collapses a list of events into a delta form. Each copied event may be linked to another event
 * of the same type and name whose property keys it wholly contains. A linked event then loses its
 * name and each property that its chain of bases already supplies. findDuplicatedInList links a
 * newcomer to its best base, and updateDuplicates lets older events switch to the newcomer when it
 * fits them better. isNotCyclicDependency refuses any link that would close a loop.
 */
package com.cydero.analytics;

import com.cydero.analytics.model.EventDto;
import com.cydero.analytics.util.PrimitiveDictionary;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

class EventsDuplicatesRemoverImpl implements EventsDuplicatesRemover {

    /**
     * Marks an event with no base; any other duplicate index is a position in the working list.
     */
    private static final int INVALID_INDEX = Integer.MIN_VALUE;
    /**
     * Sentinel that equals only itself, so an inherited null value never matches a stored value
     * and that key is kept.
     */
    private static final Object EMPTY = new Object();

    @Override
    public List<EventDto> removeDuplicates(List<EventDto> events) {
        List<EventDto> decompressed = new ArrayList<EventDto>();
        for (EventDto event : events) {
            if (event == null) {
                continue;
            }
            // The copies keep the name and property stripping below off the caller's EventDto
            // objects.
            EventDto clone = cloneEvent(event);
            if (decompressed.isEmpty()) {
                decompressed.add(clone);
                continue;
            }
            findDuplicatedInList(decompressed, clone);
            decompressed.add(clone);
            int cloneIndex = decompressed.size() - 1;
            // Each earlier event may switch its base to the newcomer if it shares more keys with
            // the newcomer than with its current base.
            for (int i = 0; i < cloneIndex; i++) {
                updateDuplicates(decompressed, i, cloneIndex);
            }
        }

        // Strip the name from every linked event, plus each property whose value equals the one
        // its chain of bases gives.
        for (EventDto event : decompressed) {
            if (event.getDuplicateIndex() != INVALID_INDEX) {
                event.setName(null);
                PrimitiveDictionary properties = event.getProperties();
                for (Map.Entry<String, Object> entry :
                        getInheritedProperties(decompressed, event.getDuplicateIndex()).entrySet()) {
                    String key = entry.getKey();
                    if (valOrEmpty(entry.getValue()).equals(properties.get(key))) {
                        properties.remove(key);
                    }
                }
            }
        }

        // A name that survived stripping marks an unlinked event, whose duplicate index becomes 0.
        for (EventDto ev : decompressed) {
            if (ev.getName() != null) {
                ev.setDuplicateIndex(0);
            }
        }

        return decompressed;
    }

    /**
     * Merges properties along the chain from the given base: E -> B -> A, with B {a:1} and A {a:2,
     * c:3}, gives {a:1, c:3}. A key already stripped from a base still appears further up the
     * chain with the same value, so the order of stripping does not alter the result.
     */
    private Map<String, Object> getInheritedProperties(List<EventDto> events, int duplicate) {
        int nest = 0;
        Map<String, Object> props = new HashMap<String, Object>();
        do {
            EventDto event = events.get(duplicate);
            // The nearest base gives a key's value; further bases only add the keys it lacks.
            for (Map.Entry<String, Object> entry : event.getProperties().entrySet()) {
                if (!props.containsKey(entry.getKey())) {
                    props.put(entry.getKey(), entry.getValue());
                }
            }
            if (event.getDuplicateIndex() == INVALID_INDEX) {
                return props;
            }
            duplicate = event.getDuplicateIndex();
            nest++;
        } while (nest <= events.size());
        return props;
    }

    /**
     * Chooses the other event of the same type and name with the most keys, all of which the
     * newcomer holds; ties keep the lowest index because the comparison is strict. With [A {a,b},
     * B {a}] and a newcomer {a,b,c}, A counts 2 and B counts 1, so the link goes to index 0.
     */
    private void findDuplicatedInList(List<EventDto> events, EventDto clone) {
        int i = 0;
        int maxCount = 0;
        int maxOriginalIndex = INVALID_INDEX;
        while (i < events.size()) {
            EventDto pinnedClone = events.get(i);
            if (!ignore(clone, pinnedClone)) {
                PrimitiveDictionary pinnedProperties = pinnedClone.getProperties();
                PrimitiveDictionary properties = clone.getProperties();
                int count = commonKeysCount(properties, pinnedProperties);
                if (count > maxCount) {
                    maxCount = count;
                    maxOriginalIndex = i;
                }
            }
            i++;
        }
        if (maxOriginalIndex != INVALID_INDEX) {
            if (isNotCyclicDependency(events, clone, maxOriginalIndex)) {
                clone.setDuplicateIndex(maxOriginalIndex);
            }
        }
    }

    /**
     * Containment runs the other way here: the newcomer's keys must all be keys of event i. If
     * event i {a,b,c} is based on {a}, that base counts 1, while a newcomer {a,b} counts 2, so i
     * moves to lastPos.
     */
    private void updateDuplicates(List<EventDto> events, int i, int lastPos) {
        EventDto clone = events.get(i);
        EventDto lastOriginal = events.get(lastPos);
        if (ignore(clone, lastOriginal)) {
            return;
        }
        int countCurrent = 0;
        int current = clone.getDuplicateIndex();
        if (current != INVALID_INDEX) {
            EventDto currentEvent = events.get(current);
            countCurrent = commonKeysCount(clone.getProperties(), currentEvent.getProperties());
        }
        int cloneLastCommonKeys = commonKeysCount(clone.getProperties(), lastOriginal.getProperties());
        if (cloneLastCommonKeys > countCurrent) {
            // Walking from lastPos reaches i when the newcomer already links to i, as with i {a}
            // having no base and a newcomer {a}; i then keeps no base rather than forming a loop.
            if (isNotCyclicDependency(events, clone, lastPos)) {
                clone.setDuplicateIndex(lastPos);
            }
        }
    }

    private boolean isNotCyclicDependency(List<EventDto> events, EventDto clone, int lastPos) {
        int dep = lastPos;
        do {
            EventDto e = events.get(dep);
            if (e == clone) {
                return false;
            } else {
                dep = e.getDuplicateIndex();
            }
        } while (dep != INVALID_INDEX);
        return true;
    }

    private EventDto cloneEvent(EventDto event) {
        EventDto clone = new EventDto();
        clone.setDuplicateIndex(INVALID_INDEX);
        clone.setName(event.getName());
        clone.setEventType(event.getEventType());
        clone.setTime(event.getTime());
        clone.setPriority(event.getPriority());
        clone.getProperties().putAll(event.getProperties());
        return clone;
    }

    private boolean ignore(EventDto clone, EventDto pinnedClone) {
        return pinnedClone == clone
                || pinnedClone.getEventType() != clone.getEventType()
                || !pinnedClone.getName().equals(clone.getName());
    }

    private int commonKeysCount(PrimitiveDictionary d1, PrimitiveDictionary d2) {
        // Returns 0 unless every key of d2 is a key of d1, so a base never holds a key the event
        // lacks. {a,b,c} against {a,b} gives 2, and {a} or {a,c} against {a,b} gives 0.
        if (d1.isEmpty() || d2.isEmpty() || !d1.keySet().containsAll(d2.keySet())) {
            return 0;
        }
        // Once d2's keys are a subset of d1's, the intersection is all of d2's keys, so this is
        // d2's size.
        HashSet<String> dupCheck = new HashSet<String>(d1.keySet());
        dupCheck.retainAll(d2.keySet());
        return dupCheck.size();
    }

    private Object valOrEmpty(Object value) {
        if (value == null) {
            return EMPTY;
        }
        return value;
    }
}
