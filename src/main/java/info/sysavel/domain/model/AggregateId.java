/*
 * Immutable identity pairing an aggregate class with a string id, compared by value.
 */
package info.sysavel.domain.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class AggregateId<A extends Aggregate<A>> {

    Class<A> aggregateType;
    String id;
}
