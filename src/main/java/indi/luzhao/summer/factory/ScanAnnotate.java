/*
 * Lists the fully qualified names of all .class files under a root directory, loads each class and
 * keeps those carrying any of the given annotations. findExamples drives it: getClassName(String)
 * stores the root length in len and walks the directories breadth first, the helper turns each
 * file path into a class name by cutting len characters off the front, and getExamples loads and
 * filters the names. len is shared state, so the helper gives correct names only after
 * getClassName(String) has set it for the same root.
 */
package indi.luzhao.summer.factory;

import indi.luzhao.summer.abnormal.MyRunException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

/**
 * @ClassName ScanAnnotate
 * @Description 实现获取指定路径的注解标注的类（Class）的功能的操作。
 */
public final class ScanAnnotate
{
    //根目录长度
    private int len;

    /**
     * @Description 限制创建当前类的对象，只允许包内调用
     * @Param []
     */
    protected ScanAnnotate()
    {
    }

    /**
     * @Description 获取Class目录下指定标识注解的类
     * @Param [path, Class... classList]所有指定注解，扫描到任意一个注解都会纳入扫描集合中
     * @return java.util.List<java.lang.Class>
     */
    protected List<Class> findExamples(String path, Class... classList)
    {
        //获取目录下所有的类
        List<String> classNames = getClassName(path);

        // List.of turns the varargs array into an immutable list and rejects null elements; the
        // LinkedList copy makes it mutable.
        List<Class> annotations = new LinkedList<>(List.of(classList));
        //获取全部实例
        return getExamples(classNames, annotations);
    }
    
    /**
     * @Description 从classList中筛选出被指定注解标注的类，存入新集合
     * @Param [classList, annotationClass]
     * @return java.util.List<java.lang.Class>
     */
    protected List<Class> getExamples(List<Class> classList, Class annotationClass)
    {
        //判断是否为注解
        if(!annotationClass.isAnnotation())
        {
            new MyRunException("不是注解类型，无法查找");
            return null;
        }
        
        // Keeps the order of classList and drops classes without the annotation.
        LinkedList<Class> list = new LinkedList<>();
        classList.forEach(i ->
        {
            if(i.isAnnotationPresent(annotationClass))
            {
                list.add(i);
            }
        });

        return list;
    }

    /**
     * @Description class全类名集合 注解类集合
     * @Param [classList, annList]
     * @return java.util.List<java.lang.Class>
     */
    protected List<Class> getExamples(List<String> classList, List<Class> annList)
    {
        LinkedList<Class> list = new LinkedList<>();
        classList.forEach(i ->
        {
            try
            {
                //根据全类名获取类
                Class<?> clazz = Class.forName(i);
                //通过注解是否修饰了类确定此类是否为我们所需的类
                for(var j : annList)
                {
                    //任意一个注解匹配即加入，并结束遍历
                    if(j.isAnnotation() && clazz.isAnnotationPresent(j))
                    {
                        // break adds a class only once even when it has several matching
                        // annotations, such as Test02 with @Resource and @Controller.
                        list.add(clazz);
        
                        break;
                    }
                }
            } catch(ClassNotFoundException e)
            {
                // A name that cannot be loaded is reported and skipped; Class.forName also runs
                // the class's static initializers for the names that do load.
                System.err.println(i + "类找不到");
                e.printStackTrace();
            }
        });

        return list;
    }

    /**
     * @Description 输入path，获取编译根目录某路径包下及子包的类全名
     * @Param [path]
     * @return java.util.List<java.lang.String> 获取所有的类全名
     */
    protected List<String> getClassName(String path)
    {
        //判断路径变量是否为空
        if(null == path || ("").equals(path))
        {
            throw new MyRunException("扫描的路径不能为空");
        }
        //获取根目录长度用于决定截取获取类的名称
        len = path.length();

        //存放所有class文件名元素的容器
        List<String> classNames = new LinkedList<>();

        //存放所有待检查路径的容器
        List<String> fileList = new LinkedList<>();
        //统一路径分隔符为本平台的分隔符
        fileList.add(path.replace('/', File.separatorChar));
        // fileList grows while it is read, so an index loop is used instead of an iterator, which
        // would throw ConcurrentModificationException. Each directory found is appended and
        // visited later, and the walk ends when no new directories appear. Replacing '/' keeps the
        // length, so len still fits the walked paths.
        for(int i = 0; i < fileList.size(); i++)
        {
            getClassName(classNames, fileList, fileList.get(i));
        }

        //释放检查集合资源
        fileList.clear();
        fileList = null;

        return classNames;
    }

    /**
     * @Description 找出path路径下所有的class文件，子目录加入待检查集合
     * @Param [classNames, notCheck, path]
     * @return void
     */
    protected void getClassName(List<String> classNames, List<String> notCheck, String path)
    {
        // The directory stream is closed by try-with-resources; a directory that cannot be read
        // prints its stack trace and adds no names.
        try(var stream = Files.newDirectoryStream(Path.of(path)))
        {
            //遍历目录流，用完关闭
            stream.forEach(i ->
            {
                if(Files.isDirectory(i))
                {
                    // Subdirectories are queued for the outer loop rather than recursed into.
                    notCheck.add(i.toString());
                }else
                {
                    // For root "/app/classes/" (len 13) and file "/app/classes/indi/Foo.class",
                    // the kept part is "indi/Foo", without the 6 characters of ".class", and it
                    // becomes "indi.Foo". A root without a trailing separator would leave a
                    // leading dot. A file named just ".class" fails the pattern.
                    int index = i.getFileName().toString().lastIndexOf('.');
                    //若未寻找到，跳过判断，否则判断是否以.class结尾
                    //匹配：任意字符至少1个，然后以.class结尾
                    if(-1 != index && i.getFileName().toString().matches(".+\\.class"))
                    {
                        //截取[len, 路径长度-".class"长度)，并将分隔符替换为'.'得到类全名
                        classNames.add(i.toString().substring(len, i.toString().length() - 6).replace(File.separatorChar, '.'));
                    }
                }
            });
        } catch(IOException e)
        {
            //输出堆信息并创建自定义异常
            e.printStackTrace();
            new MyRunException("文件或目录无法操作");
        }
    }
}
