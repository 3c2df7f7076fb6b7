/*
 * Its @Assemble field receives the instance keyed "test02", the Test02 controller.
 */
package indi.luzhao.summer.test;

import indi.luzhao.summer.annotate.markclass.Resource;
import indi.luzhao.summer.annotate.markclass.Service;
import indi.luzhao.summer.annotate.markmethod.Assemble;

@Resource
@Service
public class Test03
{
    @Assemble(value = "test02")
    private Test02 test02;

    public Test02 getTest02()
    {
        return test02;
    }

    /**
     * Matches the factory's "set" + field-name lookup, so injection uses this setter instead of
     * the field.
     */
    public void setTest02(Test02 test02)
    {
        this.test02 = test02;
    }

    @Override
    public String toString()
    {
        return "test03";
    }
}
