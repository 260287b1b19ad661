/*
 * Adds only a JDBC 4 type to SParameterMetaData; the parameter list, logger and warning listener
 * go to the base constructor unchanged.
 */
package com.nortebex.jdbc.jdbc4;

import com.nortebex.dsi.dataengine.utilities.ParameterMetadata;
import com.nortebex.jdbc.common.SParameterMetaData;
import com.nortebex.support.ILogger;
import com.nortebex.support.IWarningListener;

import java.util.List;

/**
 * The JDBC 4 ParameterMetaData.
 */
public class S4ParameterMetaData extends SParameterMetaData
{
    public S4ParameterMetaData(List<ParameterMetadata> parameters, ILogger logger, IWarningListener warningListener)
    {
        super(parameters, logger, warningListener);
    }
}
