/*
 * Empty model subclass named Eula, plus a plain ArrayList subtype holding Eula items.
 */
package com.welvavex.unity.data;

import com.welvavex.common.model.common.AbstractModel;

import java.util.ArrayList;

public class Eula extends AbstractModel {
    public static class EulaList extends ArrayList<Eula> {
    }
}
