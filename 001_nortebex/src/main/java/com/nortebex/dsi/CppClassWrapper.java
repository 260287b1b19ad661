package com.nortebex.dsi;

/**
 * Base class for objects that wrap a C++ class.
 */
public abstract class CppClassWrapper
{
    public CppClassWrapper(
        long objRef)
    {
        m_objRef = objRef;
        // The check runs only when assertions are enabled; then a zero handle is rejected.
        assert 0 != objRef;
    }
    
    public final long getObjRef()
    {
        return m_objRef;
    }
    
    private long m_objRef = 0;
}
