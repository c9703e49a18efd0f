package com.teltavo.datacontroller.internal;

import com.teltavo.idatacontroller.IDataControllerContext;
import com.teltavo.idatacontroller.IUserCredentials;
import com.teltavo.utils.DataSourceProperties;

/**
 * Contains the context for a DataController.  This determines what schema the
 * DataController reads from and who can access it
 *
 */
public class DataControllerContext implements IDataControllerContext {
	private final IUserCredentials userCredentials;
	private final DataSourceProperties dsp;
	

	public DataControllerContext(IUserCredentials userCredentials, DataSourceProperties dsp) {
		this.userCredentials = userCredentials;
		this.dsp = dsp;
	}

    /* (non-Javadoc)
	 * @see com.teltavo.idatacontroller.IDataControllerContext#getUserCredentials()
	 */
    public IUserCredentials getUserCredentials() {
        return userCredentials;
    }

	public DataSourceProperties getDataSourceProperties() {
		return dsp;
	}

}
