/*
 * RMI class loader provider that passes loading, proxy loading and loader lookup straight to the
 * JDK's internal sun.rmi.server.LoaderHandler. It changes only the codebase annotation: classes
 * loaded by an ExecutiveClassLoader carry that loader's own annotation. The provider takes effect
 * when installed as the RMIClassLoaderSpi.
 */
package com.briberia.executive.service.util;

import com.briberia.executive.ExecutiveClassLoader;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoaderSpi;

import sun.rmi.server.LoaderHandler;

public class KxRMIClassLoaderSpi extends RMIClassLoaderSpi
    {
    public KxRMIClassLoaderSpi()
        {
        }
    
    @Override
    public Class loadClass(String codebase, String name, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException
        {
        return LoaderHandler.loadClass(codebase, name, defaultLoader);
        }
    
    @Override
    public Class loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader) throws MalformedURLException, ClassNotFoundException
        {
        return LoaderHandler.loadProxyClass(codebase, interfaces, defaultLoader);
        }

    @Override
    public ClassLoader getClassLoader(String codebase) throws MalformedURLException
        {
        return LoaderHandler.getClassLoader(codebase);
        }
    
    @Override
    public String getClassAnnotation(Class<?> cl)
        {
        // Bootstrap classes have a null loader, which fails the instanceof test and falls through
        // to LoaderHandler.
        ClassLoader loader = cl.getClassLoader();

        if (loader instanceof ExecutiveClassLoader)
            {
            ExecutiveClassLoader classLoader = (ExecutiveClassLoader) loader;

            return classLoader.getClassAnnotation();
            }
        else
            {
            return LoaderHandler.getClassAnnotation(cl);
            }
        }
    }
