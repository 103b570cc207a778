/*
 * Editor-side variant of the server settings container: it adds a designer object, the child
 * property types the editor may create under it, and the rows of its hover tooltip to the
 * inherited ServerSettings behaviour. It also carries a display file name and a config file, two
 * fields that are set independently and are never derived from each other here. Overrides narrow
 * factory and lookup results to editor subclasses, so policy props created here and environments
 * returned through this class are editor types.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.Loggers;
import com.galvedor.prop.Atom;
import com.galvedor.server.prop.ServerSettings;

import java.io.File;
import java.util.List;

public class EditorServerSettings extends ServerSettings implements IPropDesigner, ITooltipPropList {

	private ServerConfigDesignerProp	designer		= new ServerConfigDesignerProp(this);
	private String						fileName;
	private File						configFile;

	/**
	 * Child types the editor may add beneath these settings, returned as is by
	 * getPossibleChildren; the same array instance is shared by every settings object rather than
	 * copied per call.
	 */
	static final Class<?>[]				possibleChildren	= new Class<?>[] { EditorLetsEncryptDomain.class, EditorServerConfigEnvProps.class, EditorWebServerPortConfig.class, EditorMailProps.class };

	/**
	 * Tooltip rows shared by all instances; the file name row has no property and reads
	 * getFileName from the container instead, and the log level row turns an Integer fallback
	 * value into a level name via Loggers, showing UNKNOWN for anything else.
	 */
	private static final List<TooltipItem>	tooltipPropList	= List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			TooltipItem.SEPARATOR,

			TooltipItem.newNormal("File name", (String)null,
					(cnr, prop, fbValue) -> ((EditorServerSettings)cnr).getFileName()),
			TooltipItem.newNormal("Description", Atom.DESCR),

			TooltipItem.newNormal("Default environment", "$defaultConfigEnv"),
			TooltipItem.SPACER_8PX,

			TooltipItem.newNormal("Redirect HTTP to HTTPS with code", "$redirCodeHttp"),
			TooltipItem.newNormal("External server URL", "$extServerURL"),
			TooltipItem.newNormal("Root", Atom.ROOT),
			TooltipItem.newNormal("Directory listing", "$dirList"),
			TooltipItem.newNormal("Use Gzip", "$gzip"),
			TooltipItem.SPACER_8PX,

			TooltipItem.newNormal("Realm", "$realm"),
			TooltipItem.newNormal("Realm properties", "$realmProperties"),
			TooltipItem.newNormal("Enable Basic authentication", "$auth.basic"),

			TooltipItem.newNormal("Log file name", "$logFileName"),
			TooltipItem.newNormal("Maximum log file size in MB", "$maxLogFileSize"),
			TooltipItem.newNormal("Log level", "$logLevel",
					(cnr, prop, fbValue) -> fbValue instanceof Integer ? Loggers.getLevelString((Integer)fbValue) : "UNKNOWN"),
			TooltipItem.newNormal("Log to console", "$logToConsole"),
			TooltipItem.newNormal("Log history size", "$logHistorySize"),
			TooltipItem.SPACER_8PX,

			TooltipItem.newNormal("Minimum length", "$cache.minLength"),
			TooltipItem.newNormal("Maximum length", "$cache.maxLength"),
			TooltipItem.newNormal("Count of LRU cached strings", "$cache.count"));

	public EditorServerSettings() {
	}

	public EditorServerSettings(Atom name) {
		super(name);
	}

	/**
	 * Only stores the reference; nothing in this class reads or checks the file, and it is kept
	 * apart from the name returned by getFileName.
	 */
	public void assignConfigFile(File configFile) {
		this.configFile = configFile;
	}

	public File getConfigFile() {
		return this.configFile;
	}

	@Override
	protected EditorPolicyProps createPolicyProps(Atom name) {
		return new EditorPolicyProps(name);
	}

	public String getFileName() {
		return this.fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return this.designer;
	}

	@Override
	public Class<?>[] getPossibleChildren() {
		return possibleChildren;
	}

	@Override
	public EditorServerSettings clone() {
		EditorServerSettings result = (EditorServerSettings)super.clone();

		// we want the cloned version to have an own designer instance
		result.designer = new ServerConfigDesignerProp(result);
		return result;
	}

	@Override
	public void onServerSettingsChanged() {
		super.onServerSettingsChanged();
	}

	@Override
	public EditorServerConfigEnvProps getServerConfigEnvironment(String envAlias) {
		// Narrows the inherited lookup result; if the parent returns an environment that is not an
		// EditorServerConfigEnvProps, the cast throws ClassCastException.
		return (EditorServerConfigEnvProps)super.getServerConfigEnvironment(envAlias);
	}

	@Override
	public EditorServerConfigEnvProps[] getServerConfigEnvironments() {
		// Collects only children of the editor environment type through getProps instead of
		// deferring to the inherited implementation.
		return getProps(EditorServerConfigEnvProps.class);
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipPropList;
	}
}
