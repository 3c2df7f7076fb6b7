/*
 * Builds one container of instances from the annotated classes ScanAnnotate finds under a class
 * root, keys them by annotation value or full class name, injects @Assemble fields and indexes the
 * @URLMapping methods of @Controller classes. init runs once in the private constructor in a fixed
 * order: scan, createObjects fills map, createAnnMap reads map to build the Controller container,
 * assembleExample wires fields, then factoryMap is created. getInstance returns the single
 * instance. Lookups read map, annMap and factoryMap, and setExample adds to map and rewires every
 * instance.
 */
package indi.luzhao.summer.factory;

import indi.luzhao.summer.annotate.markclass.Controller;
import indi.luzhao.summer.annotate.markclass.Lasting;
import indi.luzhao.summer.annotate.markclass.Resource;
import indi.luzhao.summer.annotate.markclass.Service;
import indi.luzhao.summer.annotate.markmethod.Assemble;
import indi.luzhao.summer.annotate.markmethod.Param;
import indi.luzhao.summer.annotate.markmethod.Parcel;
import indi.luzhao.summer.annotate.markmethod.URLMapping;
import indi.luzhao.summer.controller.Control;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
  根据构造器创建对象、并创建Map放入容器
* */
public class ExampleFactory
{
    //单例模式 类容器
    private static volatile ExampleFactory exampleFactory;
    //类容器单例锁
    private static Object object;
    static
    {
        object = new Object();
    }

    //获取类集合
    private List<Class> classList;
    //获取注解集合
    private Class[] annotations;
    //类容器：标识 - 实例
    private Map<String, Object> map;
    //扫描注解
    private ScanAnnotate scanAnnotate;
    //注解容器不同容器对象存储。里面的类型：注解 - 由注解修饰的类对象
    private Map<Class, Map<String, Object>> annMap;
    //自定义工厂集合
    private Map<String, CustomizeFactory> factoryMap;
    //正在组装的实例，相互注入时不再递归组装
    private Set<Object> assembling = Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * @Description 此处是创建容器的地方
     * @Param [path]
     * @return
     */
    private ExampleFactory(String path)
    {
        // Scanning, instantiation and injection all finish inside the constructor, so the instance
        // is fully wired before getInstance assigns it to the volatile field.
        init(path);
    }

    public static ExampleFactory getInstance()
    {
        // With null, init uses the directory of the context class loader's "." resource,
        // URL-decoded and ending in a separator, so ScanAnnotate can cut class names off right
        // after it.
        return ExampleFactory.getInstance(null);
    }
    /**
     * @Description 提供此唯一方式返回类容器
     * @Param [path]
     * @return ExampleFactory
     */
    public static ExampleFactory getInstance(String path)
    {
        // Double-checked locking: the outer check avoids the lock once the instance exists, and
        // the inner check stops two first callers from both constructing. The path only counts on
        // the very first call; later calls get the existing instance whatever they pass.
        if(null == exampleFactory)
        {
            synchronized(object)
            {
                if(null == exampleFactory)
                {
                    exampleFactory = new ExampleFactory(path);
                }
            }
        }

        return exampleFactory;
    }

    /**
     * @Description 外部可以为IOC容器加入实例，加入后重新组装所有实例的属性，
     *             因为不知道新增的实例是否服务于其他实例。
     * @Param [id, object]
     * @return boolean
     */
    public boolean setExample(String id, Object object)
    {
        // A null id or object and an id that is already taken both give false, so existing entries
        // are never replaced.
        if(null == id || null == object)
        {
            return false;
        }

        if(null == map.get(id))
        {
            //允许新增加实例
            map.put(id, object);

            // Every instance is rewired, not only the new one, so any @Assemble field keyed by id
            // now receives it; annMap is not rebuilt here, so the new object gets no URL mappings.
            if(null != map.get(id))
            {
                //新实例加入成功
                //组装属性：所有实例
                assembleExample();
            }

            return true;
        }

        return false;
    }

    /**
     * @Description 获取注解对应的容器。例如：Controller对应的容器:URLMapping映射-实例
     * @Param [clazz]
     * @return Map<String, Object>
     */
    public Map<String, Object> getAnnMap(Class clazz)
    {
        // init builds a container only for Controller, so any other annotation gives null; the
        // Controller map holds Control objects keyed by URL, such as "/" for Test02.xxx.
        if(null ==  clazz)
        {
            return null;
        }

        //必须是注解
        if(clazz.isAnnotation())
        {
            return annMap.get(clazz);
        }

        return null;
    }

    /**
     * @Description 设置自定义工厂
     * @Param [factoryId, customizeFactory]
     * @return void
     */
    public void setCustomizeFactory(String factoryId, CustomizeFactory customizeFactory)
    {
        // An existing factoryId is replaced; the factory is only stored here and is called later
        // by getCustomizeExample.
        factoryMap.put(factoryId, customizeFactory);
    }

    /**
     * @Description 通过类型关键字获取实例:Class类型时使用。
     * @Param [clazz]
     * @return T
     */
    public <T> T getExample(Class clazz)
    {
        if(null == clazz)
        {
            return null;
        }

        // Finds only instances stored under their full class name, that is, classes whose
        // annotation value was empty; Test02 is stored as "test02", so getExample(Test02.class)
        // returns null.
        return (T)map.get(clazz.getName());
    }

    /**
     * @Description 通过id关键字获取实例:String类型时使用。
     * @Param [id]
     * @return T
     */
    public <T> T getExample(String id)
    {
        if(null == id || ("").equals(id))
        {
            System.err.println(id + "类不存在");
            return null;
        }

        return (T)map.get(id);
    }

    /**
     * @Description 通过CustomizeFactory的id获取创建的类
     * @Param [factoryId]
     * @return T
     */
    public <T> T getCustomizeExample(String factoryId)
    {
        // factoryId must be registered through setCustomizeFactory first; the factory is called on
        // every request, so each call can return a new object.
        return (T)factoryMap.get(factoryId).get();
    }

    /**
     * @Description 组装遍历获取的类容器中的每个实例
     * @Param []
     * @return void
     */
    private void assembleExample()
    {
        for(Map.Entry<String, Object> i: map.entrySet())
        {
            // Each call may recurse into dependencies, so shared dependencies are assembled more
            // than once; an instance already being assembled is not recursed into again.
            assembleExample(i.getValue(), i.getValue().getClass());
        }
    }

    /**
     * @Description 组装单个类实例
     * @Param [object, clazz]
     * @return void
     */
    private void assembleExample(Object object, Class clazz)
    {
        //必须使用Resource标注的类，才能使用属性注入此类
        if(clazz.isAnnotationPresent(Resource.class))
        {
            // The set compares by identity; the mark is removed after the field loop, so a later
            // pass such as setExample's assembles this instance again.
            assembling.add(object);
            //给容器中的对象组装属性
            for(var j : clazz.getDeclaredFields())
            {
                //通过Assemble注解查找可以注入的属性
                if(j.isAnnotationPresent(Assemble.class))
                {
                    // Only fields declared on this class are checked, not inherited ones. An empty
                    // value falls back to the field name, so an unnamed @Assemble on field test01
                    // looks up key "test01"; a key missing from map leaves the field unchanged.
                    String value = j.getDeclaredAnnotation(Assemble.class).value();
                    //通过Assemble的注解值，判断可以为此属性注入的实例容器标识
                    value = value.length() < 1 ? j.getName() : value;

                    //如果此容器有此实例
                    Object obj = map.get(value);

                    // Dependencies are assembled before being injected; in a cycle of @Assemble
                    // references the instance already being assembled is injected as it is.
                    if(null != obj){
                        //递归执行时需要先组装其他实体，再开始执行下面的语句，不然实体属性未注入。
                        if(!assembling.contains(obj)) assembleExample(obj, obj.getClass());

                        //true表示需要强制注入属性
                        boolean flag = true;
                        // Setter first: for field test02 the name is built as "set" + "Test02" and
                        // must be declared on this class with exactly the field's type, as
                        // Test03.setTest02 is. If the setter exists but invoke fails, the error is
                        // printed and flag stays true, so the field is then written directly.
                        try
                        {
                            //1、查找方法，可以set注入
                            Method m = clazz.getDeclaredMethod("set" + upperFirst(j.getName()), j.getType());
                            if(null != m){
                                m.invoke(object, obj);
                                flag = false;//set注入成功的话此时的flag状态为false，不需要执行下面的暴力注入
                            }
                        } catch(NoSuchMethodException e) {
                            //没有set方法，不能set注入
                        } catch(Exception e)
                        {
                            //其他异常
                            System.err.println("set方法注入失败");
                            e.printStackTrace();
                        }

                        //2、set注入失败时才执行。
                        if(flag)
                        {
                            //注入属性
                            try
                            {
                                //赋私有属性权限
                                j.setAccessible(true);
                                // setAccessible allows private fields without a setter, such as
                                // Test02.test01, to be written; any earlier value is overwritten.
                                j.set(object, obj);
                            } catch(IllegalAccessException e)
                            {
                                System.err.println("属性暴力注入失败");
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            assembling.remove(object);
        }
    }

    /**
     * @Description 此方法实现生成 首字母大写方法串
     * @Param [String text]
     * @return java.lang.String
     */
    private String upperFirst(String text)
    {
        // Turns "test02" into "Test02"; Java field names are never empty, so substring(0, 1)
        // always has a character.
        return text.substring(0, 1).toUpperCase() + text.substring(1);
    }

    /**
     * @Description 转换格式为注解
     * @Param [target, annotation]
     * @return T
     */
    private <T> T zhuanhuanAnn(Class target, Class annotation)
    {
        // Gives null when the class lacks that annotation, and the instanceof checks in
        // getAnnValue then pass over it.
        return (T)target.getDeclaredAnnotation(annotation);
    }

    /**
     * @Description 获取每个注释的唯一标识
     * @Param [clazz]
     * @return java.lang.String
     */
    private String getAnnValue(Class clazz)
    {
        //遍历所有注解
        for(var i : annotations)
        {
            //获取类上声明的指定注解
            var t = zhuanhuanAnn(clazz, i);
            //instanceof匹配当前注解对应类型进行方法调用
            if(t instanceof Controller)
            {
                // The order of annotations decides precedence: with both @Resource and @Controller
                // present, the Controller value wins, as in Test02.
                return ((Controller)t).value();
            }else if(t instanceof Service)
            {
                // Test03 carries @Resource and @Service; Service comes before Resource in
                // annotations, so the Service value is used.
                return ((Service)t).value();
            }else if(t instanceof Lasting)
            {
                return ((Lasting)t).value();
            }else if(t instanceof Resource)
            {
                return ((Resource)t).value();
            }
        }

        // No scanned annotation present yields the empty string, which createObjects replaces with
        // the full class name.
        return "";
    }

    /**
     * @Description 此方法的存在专门负责初始化
     * @Param [path]
     * @return
     */
    private void init(String path)
    {
        //初始化扫描器
        scanAnnotate = new ScanAnnotate();

        //自定义加载路径为空采用默认对象路径
        if(null == path || ("").equals(path))
        {
            //获取项目编译根目录：URL路径转为本平台的绝对路径（以分隔符结尾）后解码
            path = URLDecoder.decode(new File(Thread.currentThread().getContextClassLoader().getResource(".")
                    .getPath()).getAbsolutePath() + File.separator, Charset.defaultCharset());
        }
        //为了应对扫描不同注解，采用集合
        annotations = new Class[]{Controller.class, Lasting.class, Service.class, Resource.class, };
        //获取类集合(编译目录path下标注有指定注解的类)
        classList = scanAnnotate.findExamples(path, annotations);

        //创建类实例容器 map
        createObjects();

        //@Controller的注解容器
        createAnnMap(Controller.class);

        //注入属性
        assembleExample();

        factoryMap = new HashMap<>();
    }

    /**
     * @Description 创建对象
     * @Param []
     * @return void
     */
    private void createObjects()
    {
        /*
            所有被@Controller、@Service、@Lasting、@Resource修饰的类
            任意其一，创建类型对应的对象，并放入map中
         */
        this.map = new HashMap<>();
        // Follows classList order; if two classes end up with the same key, the later put replaces
        // the earlier instance. Classes that fail to construct are reported and left out of map,
        // so @Assemble lookups for them find nothing.
        classList.forEach(i ->
        {
            try
            {

                //获取注解唯一标识
                String value = getAnnValue(i);
                //没有自定义标识则使用类的全名
                value = (0 == value.length()) ? i.getName() : value;

                //此处使用无参公有构造器
                map.put(value, i.getConstructor().newInstance());
            } catch(NoSuchMethodException e)
            {
                // getConstructor returns only a public constructor with no parameters, so a class
                // that has only private or parameterised constructors ends up here and is skipped.
                System.err.println(i + "没有参数个数为0的构造器");
                e.printStackTrace();
            } catch(Exception e)
            {
                //此处可能出现的异常:1、类非公有访问权限
                System.err.println(i + "构造失败");
                // Reached for abstract classes, non-public classes or constructors that throw; the
                // class is skipped.
                e.printStackTrace();
            }
        });
    }

    /**
     * @Description 创建注解容器
     * @Param [annClazz]
     */
    private void createAnnMap(Class annClazz)
    {
        //防止没有初始化
        if(null == annMap){
            annMap = new HashMap<>();
        }

        // A fresh inner map is built on each call and stored at the end, replacing any earlier
        // container for the same annotation while the others in annMap are kept.
        HashMap<String, Object> mapp = new HashMap<>();
        //遍历已生成的对象
        for(var i : map.entrySet())
        {
            //根据具体的指定注解来确定以什么条件向注解容器存入数据。
            Class<?> clazz = i.getValue().getClass();

            //判断此类是否被指定注解修饰
            if(clazz.isAnnotationPresent(annClazz))
            {
                //当注解为Controller时
                if(Controller.class == annClazz){
                    //只获取被URLMapping标注的方法
                    for(var j : clazz.getDeclaredMethods()){
                        //存放的是当前某个类下的所有URLMapping映射-方法
                        if(j.isAnnotationPresent(URLMapping.class)){
                            //将真实url作为key，方法集合控制类为value
                            String url = j.getDeclaredAnnotation(URLMapping.class).value();
                            // Keyed by URL across all controllers, so two methods mapping the same
                            // URL keep only the last one seen; only methods declared on the class
                            // itself are considered.
                            mapp.put(url, new Control(url, i.getValue(), j, assembleMethodParm(j)));
                        }
                    }
                }else{
                    //将注解标识 - 类实例
                    mapp.put(i.getKey(), i.getValue());
                }
            }
        }
        //将mapp实例放入容器
        annMap.put(annClazz, mapp);
    }

    /**
     * @Description 使用自定义标识：01: 02: 03: 标注参数类型
     * @Param [method]
     * @return java.util.List<java.lang.String>
     */
    private List<String> assembleMethodParm(Method method)
    {
        //01:value，02:typeName，03:name:typeName
        LinkedList<String> list = new LinkedList<>();
        for(var param : method.getParameters()){
            //01：@Param(value)
            if(param.isAnnotationPresent(Param.class)){
                // Test02.xxx gives "01:A1" for a1 and "02:java.lang.String" for a2; when a
                // parameter has both annotations, @Param is used.
                list.add("01:" + param.getAnnotation(Param.class).value());
            }else if(param.isAnnotationPresent(Parcel.class)){//02：@Parcel(typeName)
                list.add("02:" + param.getType().getName());
            }else{//03：name:typeName
                // Without the -parameters compiler flag getName returns names such as arg2, so the
                // third parameter of Test02.xxx becomes "03:arg2:java.lang.Integer".
                list.add("03:" + param.getName() + ":" + param.getType().getName());
            }
        }

        return list;
    }
}
