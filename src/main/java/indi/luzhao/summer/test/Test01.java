/*
 * Stored in the container under key "test01" through @Lasting; it has no @Assemble fields to wire.
 */
package indi.luzhao.summer.test;

import indi.luzhao.summer.annotate.markclass.Lasting;

@Lasting(value = "test01")
public class Test01
{
    @Override
    public String toString()
    {
        return "test01";
    }
}
