package com.lorrovia.core;

import android.text.format.DateUtils;
import android.util.Log;

import com.lorrovia.annotation.ApiImplNonNull;
import com.lorrovia.annotation.ApiImplNullable;
import com.lorrovia.annotation.api.ApiCLassFilter;
import com.lorrovia.annotation.api.ApiImplCallback;
import com.lorrovia.annotation.api.ApiImplContext;
import com.lorrovia.annotation.api.ApiImplProvider;
import com.lorrovia.annotation.bean.ApiImplWrapper;
import com.lorrovia.annotation.bean.ApiImpls;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * <p>ApiImplRouter</p>
 * <pre>
 * Gradle 配置
 *   在 Module 项目 gradle 添加配置，使注解处理器结合 gradle build 一起使用
 *   android {
 *       defaultConfig {
 *           javaCompileOptions {
 *               annotationProcessorOptions {
 *                   includeCompileClasspath true
 *               }
 *           }
 *       }
 *   }
 *
 *
 * 使用注解 {@link ApiImplAnnotation}
 *   例1.通过注解为API的实现类添加声明。
 *   &#064;ApiImplAnnotation(api = Activity.class, version = 1)
 *   public interface ActivityApi extends Activity{
 *   }
 *
 *   &#064;ApiImplAnnotation(api = Activity.class, version = 2)
 *   public class ActivityApiImplV2 extends AppCompatActivity implements ActivityApi {
 *
 *   }
 *
 *
 * 注册类 {@link ApiImpls}
 *   注解处理器会在编译阶段自动添加注解声明到类 “.ApiImplRegist” .
 *   然后通过 {@link #registerClass(String)} 添加 “.ApiImplRegist” 类.
 *   无需手动添加. 注册类的声明如下：
 *
 *   public class AppRegist implements ApiImpls {
 *       public AppRegist() {
 *       }
 *
 *       public Map getApiImpls(@NonNull Class aClass) {
 *           Map map = new HashMap();
 *           if (aClass == TestApi.class) {
 *               map.put(TestApiImplV3.class, new ApiImplWrapper("default", 3L));
 *               map.put(TestApiImplV2.class, new ApiImplWrapper("default", 2L));
 *               map.put(TestApiImplV1.class, new ApiImplWrapper("default", 1L));
 *           }
 *           return map;
 *       }
 *
 *       public Class getProvider(@NonNull Class aClass) {
 *           return null;
 *       }
 *   }
 *
 *
 * 获取实现类的实例 {@link #getImpl(Class, String, long, boolean)}
 *   使用代码在编译阶段生成的注册类获取 API 的实现类
 *   但与 {@link #getApi(Class, String, long, boolean)}
 *   不同的是，该方法返回的是实例。 {@link #getApi(Class, String, long, boolean)}
 *   返回的是具体的类。
 *   例2.获取 TestApi 的 v1 版本的实现类的实例
 *   TestApi testApi = ApiImplRouter.getInstance().getImpl(TestApi.class, 1);
 *
 *
 * 获取实现类 {@link #getApi(Class, String, long, boolean)}
 *   例3.获取 TestApi 的 v1 版本的实现类
 *   Class&lt;? extends TestApi&gt; impl = ApiImplRouter.getInstance().getApi(TestApi.class, 1);
 *   TestApi testApi = impl.newInstance();
 *
 *
 * 扩展。以下是使用动态代理对实现类其中的方法做 AOP 。 如果不需要可忽略
 *   例4.
 *   public class TestProxy extends ApiImplProvider{
 *       &#064;Override
 *       public Object create(final ApiImplContext context, final Class<?> clazz) {
 *           if (clazz == TestApiImplV2.class) {
 *               return newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, (proxy, method, args) -&gt; {
 *               if ("call".equals(method.getName())) {
 *                    TestApi testApi = context.newApi(TestApi.class, 1);
 *                    testApi.call();
 *                    return null;
 *                }
 *               return method.invoke(context.newApi(clazz), args);
 *               });
 *           }
 *           return null;
 *       }
 *   }
 * </pre>
 *
 *
 * <p>尽可能不要混淆 {@link ApiImplRouter}</p>
 *
 * @VERSION 5.0.0
 */
@SuppressWarnings("unchecked")
public class ApiImplRouter implements ApiImplContext {

    private static final String TAG = "ApiImplRouter";

    private static boolean isDebug = false;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    private final Map<String, WeakReference<Object>> mCaches = new HashMap<>();
    private final Map<String, Object> mSingletonBeans = new HashMap<>();
    private final Map<String, Class<?>> mCacheClasses = new HashMap<>();
    private final Map<String, Boolean> mEnabledImpls = new HashMap<>();
    private final Map<Class<?>, ApiImplProvider> mCacheImplProvider = new HashMap<>();
    private final List<ApiImpls> mApiImpls = new LinkedList<>();

    private static final Set<Class<? extends ApiImpls>> registeredClasses = new HashSet<>();

    /**
     * 单实例
     */
    private static class SingletonHolder {
        /**
         * The holder idiom builds the router lazily and thread-safely on the first getInstance().
         */
        private static final ApiImplRouter instance = new ApiImplRouter();
    }

    /**
     * 获取 {@link ApiImplRouter} 实例
     *
     * @return 实例
     */
    public static ApiImplRouter getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * 预留扩展；
     * 在首次加载时调用，主要用于加载实现类的代理类的代码，
     * 比如 ApiImplProviderRegist 里面的代码。
     * 可以使用 Hook 技术替换该代码。
     */
    private static void loadProxyClass() {
    }

    /**
     * 添加注册类
     *
     * @param fullClassName 注册类的全名
     *                      例 com.example.api.ApiImplRegist
     */
    public static void registerClass(String fullClassName) {
        // Registration only adds to the static set. It has an effect only if it runs before
        // getInstance() first builds the singleton, because loadPackages reads the set once in the
        // constructor.
        if (isDebug) Log.i(TAG, String.format("func:registerClass:%s", fullClassName));
        if (!isEmpty(fullClassName)) {
            try {
                Class<?> clazz = Class.forName(fullClassName);
                if (ApiImpls.class.isAssignableFrom(clazz)) {
                    registeredClasses.add((Class<? extends ApiImpls>) clazz);
                }
            } catch (Exception e) {
                if (isDebug) Log.e(TAG, String.format("func:registerClass:error:%s", e.getLocalizedMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * 私有化构造函数
     */
    private ApiImplRouter() {
        loadProxyClass();
        loadPackages();
    }

    /**
     * 加载注册类
     */
    private void loadPackages() {
        // Iteration order of the HashSet is unspecified, so the order of mApiImpls, and with it
        // provider precedence and which duplicate entry wins, is not fixed between registrations.
        for (Class<? extends ApiImpls> clazz : registeredClasses) {
            try {
                if (isDebug)
                    Log.i(TAG, String.format("func:loadPackages:%s", clazz.getCanonicalName()));
                // A registration class that cannot be instantiated is skipped; the others still
                // load.
                mApiImpls.add(clazz.newInstance());
            } catch (Exception e) {
                if (isDebug)
                    Log.e(TAG, String.format("func:loadPackages:error:%s", e.getLocalizedMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @return
     */
    public <T> Collection<Class<? extends T>> getApis(@ApiImplNonNull final Class<T> requiredType) {
        if (isDebug)
            Log.i(TAG, String.format("func:getApis:%s", requiredType.getCanonicalName()));

        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> entryList = filterApiImpls(requiredType);

        List<Class<? extends T>> classes = new ArrayList<>();
        for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : entryList) {
            classes.add(entry.getKey());
        }
        return Collections.unmodifiableCollection(classes);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param callback 回调
     */
    public <T> void getApis(@ApiImplNonNull final Class<T> requiredType,
                            @ApiImplNonNull final ApiImplCallback<Collection<Class<? extends T>>> callback) {
        if (callback != null) {
            Collection<Class<? extends T>> result = getApis(requiredType);
            // The callback fires only for a non-empty result. An empty result or a missing
            // callback is logged in debug mode and otherwise ignored.
            if (result != null && !result.isEmpty()) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApis:requestClass[%s] , result is null or empty", requiredType.getSimpleName()));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApis:requestClass[%s] , callback != null", requiredType.getSimpleName()));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称
     * @param useRegex     是否使用正则过滤
     * @return
     */
    public <T> Collection<Class<? extends T>> getApis(@ApiImplNonNull final Class<T> requiredType, final String name, final boolean useRegex) {
        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> entryList = filterApiImpls(requiredType);
        if (!isEmpty(name)) {
            entryList = filterApiImplsByNameAndRegex(name, entryList, useRegex);
        }

        List<Class<? extends T>> classes = new ArrayList<>();
        for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : entryList) {
            classes.add(entry.getKey());
        }

        return Collections.unmodifiableCollection(classes);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称
     * @param useRegex     是否使用正则过滤
     * @param callback 回调
     */
    public <T> void getApis(final Class<T> requiredType, final String name, final boolean useRegex,
                            final ApiImplCallback<Collection<Class<? extends T>>> callback) {
        if (callback != null) {
            Collection<Class<? extends T>> result = getApis(requiredType, name, useRegex);
            if (result != null && !result.isEmpty()) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApis:requestClass[%s],name=[%s],useRegex=[%s] , result is null or empty", requiredType.getSimpleName(), name, useRegex));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApis:requestClass[%s],name=[%s],useRegex=[%s] , callback != null", requiredType.getSimpleName(), name, useRegex));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param filter
     * @return
     */
    public <T> Collection<Class<? extends T>> getApis(@ApiImplNonNull final Class<T> requiredType, @ApiImplNonNull final ApiCLassFilter<T> filter) {
        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> entryList = filterApiImpls(requiredType);
        List<Class<? extends T>> classes = new ArrayList<>();
        for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : entryList) {
            if (filter.accept(this, entry.getKey(), entry.getValue())) {
                classes.add(entry.getKey());
            }
        }

        return Collections.unmodifiableCollection(classes);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param filter
     * @param callback 回调
     */
    public <T> void getApis(final Class<T> requiredType, final ApiCLassFilter<T> filter, final ApiImplCallback<Collection<Class<? extends T>>> callback) {
        if (callback != null) {
            Collection<Class<? extends T>> result = getApis(requiredType, filter);
            if (result != null && !result.isEmpty()) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApis:requestClass[%s] by filter , result is null or empty", requiredType.getSimpleName()));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApis:requestClass[%s] by filter , callback != null", requiredType.getSimpleName()));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @return
     */
    public <T> Class<? extends T> getApi(@ApiImplNonNull Class<T> requiredType) {
        return getApi(requiredType, null, 0, false);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param callback 回调
     */
    public <T> void getApi(Class<T> requiredType, ApiImplCallback<Class<? extends T>> callback) {
        if (callback != null) {
            Class<? extends T> result = getApi(requiredType);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApi:requestClass[%s] , result is null", requiredType.getSimpleName()));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApi:requestClass[%s] , callback != null", requiredType.getSimpleName()));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @return
     */
    public <T> Class<? extends T> getApi(Class<T> requiredType, String name) {
        return getApi(requiredType, name, 0, false);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @param callback 回调
     */
    public <T> void getApi(Class<T> requiredType, String name, ApiImplCallback<Class<? extends T>> callback) {
        if (callback != null) {
            Class<? extends T> result = getApi(requiredType, name);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApi:requestClass[%s],name=[%s] , result is null", requiredType.getSimpleName(), name));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApi:requestClass[%s],name=[%s] , callback != null", requiredType.getSimpleName(), name));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param version      API 的实现类的版本号
     * @return
     */
    public <T> Class<? extends T> getApi(@ApiImplNonNull Class<T> requiredType, long version) {
        return getApi(requiredType, null, version, false);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param version      API 的实现类的版本号
     * @param callback 回调
     */
    public <T> void getApi(Class<T> requiredType, long version, ApiImplCallback<Class<? extends T>> callback) {
        if (callback != null) {
            Class<? extends T> result = getApi(requiredType, version);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApi:requestClass[%s],version=[%s] , result is null", requiredType.getSimpleName(), version));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApi:requestClass[%s],version=[%s] , callback != null", requiredType.getSimpleName(), version));
        }
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口或者实现类
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @param useRegex     当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                     和 {@param name} 做匹配时是否使用正则表达式
     * @return
     */
    public <T> Class<? extends T> getApi(@ApiImplNonNull Class<T> requiredType, String name, long version, boolean useRegex) {
        return findApiImpl(requiredType, name, version, useRegex);
    }

    /**
     * 获取 API 的实现类
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @param useRegex     当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                     和 {@param name} 做匹配时是否使用正则表达式
     * @param callback 回调
     */
    public <T> void getApi(Class<T> requiredType, String name, long version, boolean useRegex, ApiImplCallback<Class<? extends T>> callback) {
        if (callback != null) {
            Class<? extends T> result = getApi(requiredType, name, version, useRegex);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getApi:requestClass[%s],name=[%s],version=[%s],useRegex=[%s] , result is null", requiredType.getSimpleName(), name, version, useRegex));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getApi:requestClass[%s],name=[%s],version=[%s],useRegex=[%s] , callback != null", requiredType.getSimpleName(), name, version, useRegex));
        }
    }

    /**
     * 存储 API 实现类的实例。该方法只适合 requiredType 是实现类，使用该方法查询有助于反解混淆报错信息。
     * 使用 {@link #getImpl(Class, String, long, boolean)} 方法时，如果找不到 api 的实现类或者实现类的实例。
     * 该方法可以用于储存 api 的实现类或者实现类的实例
     *
     * @param requiredType 实现类的类型，也可以是抽象类
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @param entity       实现类的实例
     */
    public <T> void setImpl(@ApiImplNonNull Class<T> requiredType, String name, long version, T entity) {
        String keyClass = convertKey(requiredType, name, version);
        synchronized (mSingletonBeans) {
            // Only the first stored instance for a key is kept; later calls with the same key are
            // ignored.
            if (!mSingletonBeans.containsKey(keyClass))
                mSingletonBeans.put(keyClass, entity);
        }
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @return
     */
    public <T> T getImpl(@ApiImplNonNull Class<T> requiredType) {
        return getImpl(requiredType, null, 0, false);
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param callback 回调
     */
    public <T> void getImpl(Class<T> requiredType, ApiImplCallback<T> callback) {
        if (callback != null) {
            T result = getImpl(requiredType);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getImpl:requestClass[%s] , result is null", requiredType.getSimpleName()));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getImpl:requestClass[%s] , callback != null", requiredType.getSimpleName()));
        }
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @return
     */
    public <T> T getImpl(@ApiImplNonNull Class<T> requiredType, String name) {
        return getImpl(requiredType, name, 0, false);
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @param callback 回调
     */
    public <T> void getImpl(Class<T> requiredType, String name, ApiImplCallback<T> callback) {
        if (callback != null) {
            T result = getImpl(requiredType, name);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getImpl:requestClass[%s],name=[%s] , result is null", requiredType.getSimpleName(), name));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getImpl:requestClass[%s],name=[%s] , callback != null", requiredType.getSimpleName(), name));
        }
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param version      API 的实现类的版本号
     * @return
     */
    public <T> T getImpl(@ApiImplNonNull Class<T> requiredType, long version) {
        return getImpl(requiredType, null, version, false);
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param version      API 的实现类的版本号
     * @param callback 回调
     */
    public <T> void getImpl(Class<T> requiredType, long version, ApiImplCallback<T> callback) {
        if (callback != null) {
            T result = getImpl(requiredType, version);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getImpl:requestClass[%s],version=[%s] , result is null", requiredType.getSimpleName(), version));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getImpl:requestClass[%s],version=[%s] , callback != null", requiredType.getSimpleName(), version));
        }
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @param useRegex     当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                     和 {@param name} 做匹配时是否使用正则表达式
     * @return
     */
    public <T> T getImpl(@ApiImplNonNull Class<T> requiredType, String name, long version, boolean useRegex) {
        // A stored instance is returned before any lookup, so a later setImplEnabled(name, false)
        // does not affect instances that were already created.
        T implInstance = hasApi(requiredType, name, version);
        if (implInstance != null) {
            return implInstance;
        }

        Class<? extends T> clazz = findApiImpl(requiredType, name, version, useRegex);
        // A concrete requiredType with no registered implementation is instantiated directly. For
        // an interface or abstract class with no match, clazz stays null and createApiImpl returns
        // null.
        if (clazz == null && !Modifier.isAbstract(requiredType.getModifiers())) {
            clazz = requiredType;
        }

        implInstance = createApiImpl(clazz);
        synchronized (mSingletonBeans) {
            // An instance another thread stored in the meantime wins, so every caller gets the same
            // one. Otherwise this runs even when creation failed, so a null instance is stored;
            // hasApi then still returns null, and the next call tries to create the instance again.
            T stored = hasApi(requiredType, name, version);
            if (stored != null) return stored;
            mSingletonBeans.put(convertKey(requiredType, name, version), implInstance);
        }

        return implInstance;
    }

    /**
     * 获取 API 的实现类的实例，如果快速构建，使用该方法即可
     *
     * @param requiredType API 接口
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @param useRegex     当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                     和 {@param name} 做匹配时是否使用正则表达式
     * @param callback 回调
     */
    public <T> void getImpl(Class<T> requiredType, String name, long version, boolean useRegex, ApiImplCallback<T> callback) {
        if (callback != null) {
            T result = getImpl(requiredType, name, version, useRegex);
            if (result != null) {
                callback.call(this, result);
            } else {
                if (isDebug)
                    Log.i(TAG, String.format("func:getImpl:requestClass[%s],name=[%s],version=[%s],useRegex=[%s] , result is null", requiredType.getSimpleName(), name, version, useRegex));
            }
        } else {
            if (isDebug)
                Log.i(TAG, String.format("func:getImpl:requestClass[%s],name=[%s],version=[%s],useRegex=[%s] , callback != null", requiredType.getSimpleName(), name, version, useRegex));
        }
    }

    /**
     * 获取已存储的 API 实现类的实例，不存在时返回 null
     *
     * @param requiredType 实现类的类型，也可以是抽象类
     * @param name         API 的实现类的名称.
     * @param version      API 的实现类的版本号
     * @return
     */
    public <T> T hasApi(@ApiImplNonNull Class<T> requiredType, String name, long version) {
        synchronized (mSingletonBeans) {
            // A missing key and a key stored with a null value both yield null.
            return (T) mSingletonBeans.get(convertKey(requiredType, name, version));
        }
    }

    /**
     * 判断接口的实现类的实例是否已存在
     *
     * @param requiredType API接口
     * @return
     */
    public <T> T hasApi(@ApiImplNonNull Class<T> requiredType) {
        T implInstance = hasApi(requiredType, null, 0);
        if (implInstance != null) {
            return implInstance;
        } else {
            String key = convertKey(requiredType, null, 0);
            synchronized (mSingletonBeans) {
                // The fallback scan returns whichever stored instance is assignable to
                // requiredType and comes first in HashMap order, which is arbitrary when several
                // qualify. It then records that instance under the default key so later calls
                // return it directly.
                for (Object instance : mSingletonBeans.values()) {
                    if (requiredType.isInstance(instance)) {
                        mSingletonBeans.put(key, instance);
                        return (T) instance;
                    }
                }
                return null;
            }
        }
    }

    /**
     * 是 createApiImpl 的简单封装，简化操作。如果使用本框架默认的方式加载对象，使用该方法即可。
     *
     * @param api API 接口或者接口实现类
     * @return
     */
    public <T> T newApi(@ApiImplNonNull final Class<T> api) {
        return newApi(api, null);
    }

    /**
     * 是 createApiImpl 的简单封装，简化操作。如果使用本框架默认的方式加载对象，使用该方法即可。
     *
     * @param api  API 接口或者接口实现类
     * @param name API 的实现类的名称.
     * @return
     */
    public <T> T newApi(@ApiImplNonNull final Class<T> api, String name) {
        return newApi(api, name, 0);
    }

    /**
     * 是 createApiImpl 的简单封装，简化操作。如果使用本框架默认的方式加载对象，使用该方法即可。
     *
     * @param api     API 接口或者接口实现类
     * @param name    API 的实现类的名称.
     * @param version API 的实现类的版本号
     * @return
     */
    public <T> T newApi(@ApiImplNonNull final Class<T> api, String name, long version) {
        // newApi never reads or writes mSingletonBeans, so every call builds a fresh instance. An
        // abstract api with no matching implementation yields null.
        Class<? extends T> clazz = Modifier.isAbstract(api.getModifiers()) ? findApiImpl(api, name, version, false) : api;

        return createApiImpl(clazz);
    }

    /**
     * 生成 key
     *
     * @param api
     * @param name
     * @param version
     * @return
     */
    private String convertKey(Class<?> api, String name, long version) {
        // Keys use the full class name, so each API has its own cache slots. A name equal to the
        // simple name, ignoring case, maps to the same key as no name at all, so
        // getImpl(Foo.class, "foo") and getImpl(Foo.class) share one instance.
        String key = api.getName();
        if (isEmpty(name)) return key + "$$" + version;

        if (api.getSimpleName().equalsIgnoreCase(name)) {
            return key + "$$" + version;
        } else {
            return key + "$" + name + "$" + version;
        }
    }

    /**
     * 创建 api 的实现类的实例。
     * 如果传递的参数 implClass 有配置版本号，那么该版本的 api 的实现类实例绑定单实例，
     * 需要构建多实例的使用 {@link #newApi}
     *
     * @param implClass api 的实现类
     * @return
     */
    private <T> T createApiImpl(Class<? extends T> implClass) {
        if (implClass == null) return null;

        if (isDebug)
            Log.i(TAG, String.format("func:createApiImpl:implClass[%s]", implClass.getSimpleName()));

        T implInstance = null;

        // Providers are asked in registration order, and the first one that returns without
        // throwing ends the loop, even if it returned null. In that case the code falls back to
        // the no-argument constructor below.
        for (ApiImpls apiImpls : mApiImpls) {
            Class<? extends ApiImplProvider> providerClass = apiImpls.getProvider(implClass);
            if (providerClass == null) continue;
            // mCacheImplProvider is read and written under its own lock, so each provider is built
            // once. If a provider fails to instantiate, nothing is cached for it, so instantiation
            // is retried on every call.
            ApiImplProvider apiImplProvider;
            synchronized (mCacheImplProvider) {
                apiImplProvider = mCacheImplProvider.get(providerClass);
                if (apiImplProvider == null) {
                    try {
                        apiImplProvider = providerClass.newInstance();
                        mCacheImplProvider.put(providerClass, apiImplProvider);
                    } catch (Exception e) {
                        if (isDebug)
                            Log.e(TAG, String.format("func:createApiImplWithProvider:error:%s", e.getLocalizedMessage()));
                    }
                }
            }
            if (apiImplProvider == null) continue;
            try {
                implInstance = (T) apiImplProvider.create(this, implClass);
            } catch (Exception e) {
                if (isDebug)
                    Log.e(TAG, String.format("func:createApiImplWithProvider:error:%s", e.getLocalizedMessage()));
                continue;
            }

            break;
        }

        if (implInstance == null) {
            try {
                // This needs an accessible no-argument constructor. Any failure is swallowed and
                // the method returns null.
                implInstance = implClass.newInstance();
            } catch (Exception e) {
                if (isDebug)
                    Log.e(TAG, String.format("func:createApiImpl:error:%s", e.getLocalizedMessage()));
            }
        }

        return implInstance;
    }

    /**
     * 查找 API 的实现类
     *
     * @param api         api 的类，可以是实现类，也可以是 api 接口
     * @param name        api 的实现类的名称.
     * @param version     api 的实现类的版本号
     * @param regularMode 当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                    和 {@param name} 做匹配时是否使用正则表达式
     * @return
     */
    private <T> Class<? extends T> findApiImpl(final Class<T> api, final String name, final long version, final boolean regularMode) {
        if (!isEmpty(name)) {
            //读取过滤类，过滤名称为 name 的类
            final Boolean isEnabled = getImplEnabled(name);
            // A name explicitly disabled through setImplEnabled short-circuits to null before the
            // cache is read. A name that was never configured (null) is treated as enabled.
            if (isEnabled != null && !isEnabled) return null;
        }

        // The cache key does not include regularMode, so a lookup with a regex and one without it
        // share a cached result when name and version are the same.
        String keyClass = convertKey(api, name, version);
        Class<?> mostSuitable;
        synchronized (mCacheClasses) {
            mostSuitable = mCacheClasses.get(keyClass);
        }
        // A cached null counts as a miss, so a failed lookup is repeated on every call rather than
        // being remembered.
        if (mostSuitable != null && api.isAssignableFrom(mostSuitable))
            return (Class<? extends T>) mostSuitable;

        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> apiImps = filterApiImpls(api);

        if (!isEmpty(name)) {
            apiImps = filterApiImplsByNameAndRegex(name, apiImps, regularMode);
        }
        //根据版本号过滤最合适的实现类
        mostSuitable = filterApiImplByVersion(version, apiImps);
        synchronized (mCacheClasses) {
            mCacheClasses.put(keyClass, mostSuitable);
        }

        return (Class<? extends T>) mostSuitable;
    }

    /**
     * 生成注解了 Api 的实现类的集合，绑定 api 的实现类的名称.
     *
     * @param apiName     api 的实现类的名称.
     * @param apiImps     生成注解了 Api 的实现类的集合
     * @param regularMode 当 {@link ApiImplWrapper#name} (API的实现类的名称)
     *                    和 {@param name} 做匹配时是否使用正则表达式
     * @return
     */
    private <T> List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> filterApiImplsByNameAndRegex(String apiName,
                                                                                                    List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> apiImps,
                                                                                                    boolean regularMode) {
        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> apiImpsTemp = new ArrayList<>();
        for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : apiImps) {
            if (entry.getValue() == null) continue;
            // In exact mode the name must match case-sensitively. In regex mode the whole wrapper
            // name must match the pattern, and an invalid pattern throws PatternSyntaxException to
            // the caller.
            if (!regularMode && apiName.equals(entry.getValue().name)) {
                apiImpsTemp.add(entry);
            } else if (regularMode && Pattern.matches(apiName, entry.getValue().name)) {
                apiImpsTemp.add(entry);
            }
        }
        return apiImpsTemp;
    }

    /**
     * 生成注解了 api 的实现类的集合，并且根据过滤配置筛选需要的类
     *
     * @param api
     * @return
     */
    private <T> List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> filterApiImpls(Class<T> api) {
        List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> apiImps = new LinkedList<>();
        // For a given api, entries from every registration class are concatenated. A registration
        // class that returns null for the api is skipped.
        for (ApiImpls apiImpls : mApiImpls) {
            Map<Class<? extends T>, ApiImplWrapper<T>> temp = apiImpls.getApiImpls(api);
            if (temp == null) continue;

            for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : temp.entrySet()) {
                ApiImplWrapper<T> apiImplWrapper = entry.getValue();
                //读取过滤类，过滤名称为 ApiImplWrapper#name 的类
                if (apiImplWrapper != null && !apiImplWrapper.name.isEmpty()) {
                    Boolean isEnabled = getImplEnabled(apiImplWrapper.name);
                    if (isEnabled != null && !isEnabled) continue;
                }

                apiImps.add(entry);
            }
        }
        return apiImps;
    }

    /**
     * 从指定的 apiImps 中查找最合适的 api 实现类
     *
     * @param version
     * @param apiImps 生成注解了 api 的实现类的集合
     * @return
     */
    private <T> Class<? extends T> filterApiImplByVersion(long version, List<Map.Entry<Class<? extends T>, ApiImplWrapper<T>>> apiImps) {
        // A version of zero or more must match exactly and yields null when no entry carries it.
        // Only negative versions fall through to the positional pick below, and the public
        // overloads without a version pass 0, so they ask for exactly version 0.
        if (version >= 0) {
            // Among several entries with the same version, the first one in registration order
            // wins.
            for (Map.Entry<Class<? extends T>, ApiImplWrapper<T>> entry : apiImps) {
                if (entry.getValue() != null && entry.getValue().version == version) {
                    return entry.getKey();
                }
            }

            return null;
        }

        int size = apiImps.size();
        if (size == 0) return null;
        // This sort also reorders the list it was given in place.
        Collections.sort(apiImps, (o1, o2) -> Long.compare(o1.getValue().version, o2.getValue().version));
        // Versions sort ascending, so a negative version counts back from the newest: with five
        // entries, -1 picks index 4 (the highest version) and -2 picks index 3. Any value below
        // -size is clamped to 0, which gives the oldest entry.
        int pointer = size + (int) version;
        if (pointer < 0) pointer = 0;

        return apiImps.get(pointer).getKey();
    }

    /**
     * 嵌入链接
     *
     * @param data 需要储存的对象
     * @return
     */
    @ApiImplNonNull
    public String cachePut(@ApiImplNonNull Object data) {
        // At most once every 24 hours, and only when something is put, entries whose referent has
        // been collected are removed.
        if ((System.currentTimeMillis() - mCachesLastCheckTime) > DateUtils.DAY_IN_MILLIS) {
            mCachesLastCheckTime = System.currentTimeMillis();
            //每24小时清理一下无效的缓存
            cacheGC();
        }
        long timeMillis = System.currentTimeMillis();
        String key = String.valueOf(timeMillis);
        synchronized (mCaches) {
            // Keys are the current time in milliseconds. On a collision the value is bumped by one
            // until it is free, so two puts within the same millisecond get, for example, keys
            // 1000 and 1001.
            while (mCaches.containsKey(key)) {
                timeMillis++;
                key = String.valueOf(timeMillis);
            }
            // Only a weak reference is kept, so the caller must hold the object elsewhere, or
            // cacheGet may return null.
            mCaches.put(key, new WeakReference<>(data));
        }
        return key;
    }

    private long mCachesLastCheckTime = System.currentTimeMillis();

    /**
     * 释放缓存的 null 值
     */
    protected void cacheGC() {
        synchronized (mCaches) {
            Iterator<Map.Entry<String, WeakReference<Object>>> iterator = mCaches.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, WeakReference<Object>> entry = iterator.next();
                if (entry != null && (entry.getValue() == null || entry.getValue().get() == null)) {
                    iterator.remove();
                    if (isDebug)
                        Log.i(TAG, String.format("func:cacheGC:%s", entry.getKey()));
                }
            }
        }
    }

    /**
     * 获取缓存的对象
     *
     * @param cacheKey
     * @return
     */
    @ApiImplNullable
    public Object cacheGet(@ApiImplNonNull String cacheKey) {
        WeakReference<Object> reference;
        synchronized (mCaches) {
            reference = mCaches.get(cacheKey);
        }
        if (reference == null) {
            return null;
        } else {
            return reference.get();
        }
    }

    /**
     * 移除缓存的对象
     *
     * @param cacheKey
     * @return
     */
    @ApiImplNullable
    public Object cacheRemove(@ApiImplNonNull String cacheKey) {
        WeakReference<Object> reference;
        synchronized (mCaches) {
            // This returns the removed object, or null when the key is absent or the object is
            // gone.
            reference = mCaches.remove(cacheKey);
        }
        return reference == null ? null : reference.get();
    }

    /**
     * 设置过滤配置
     * <p>
     * 示例，在配置文件中过滤名称为"TestApiImplV1"的实现类，不让其生成。
     * property.setImplEnabled("TestApiImplV1",false);
     *
     * @param implName 实现类名，也可以自定义其他名称，只要自定义的名称能与其它实现类区分开就行了
     * @param enabled
     */
    public void setImplEnabled(@ApiImplNonNull String implName, Boolean enabled) {
        synchronized (mEnabledImpls) {
            // Names are trimmed on both store and lookup, so " a " and "a" refer to the same
            // switch. A null enabled value acts as "not configured".
            mEnabledImpls.put(implName.trim(), enabled);
        }
    }

    /**
     * 返回过滤配置
     * <p>
     * 示例，在配置文件中过滤名称为"TestApiImplV1"的实现类，不让其生成。
     * property.setImplEnabled("TestApiImplV1",false);
     *
     * @param implName 过滤类的唯一名字
     * @return
     */
    public Boolean getImplEnabled(@ApiImplNonNull String implName) {
        synchronized (mEnabledImpls) {
            return mEnabledImpls.get(implName.trim());
        }
    }

    /**
     * 判断是否为空
     *
     * @param cs
     * @return
     */
    private static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }
}
