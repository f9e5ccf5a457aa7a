/*
 * Value identity of a partner aggregate whose type is named by a plain string rather than a class.
 */
package info.sysavel.domain.model;

import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
public class PartnerAggregateId {

    String aggregateType;
    String id;
}
