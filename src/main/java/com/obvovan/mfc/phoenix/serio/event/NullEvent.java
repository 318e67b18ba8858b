package com.obvovan.mfc.phoenix.serio.event;

/**
 * Package-private event with no fields, whose toJSONObject yields the base empty object.
 */
class NullEvent extends SerioEventException {
}
