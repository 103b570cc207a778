/*
 * Editor-side description of one web server listening port. It supplies a designer, a hover
 * tooltip and an identity editor extender, tells the editor to rebuild the property list when the
 * protocol changes, and checks the port settings in verify. verify runs the inherited checks
 * first, then checks port ranges, duplicate bind address and port pairs among siblings, host and
 * domain name syntax, and for HTTPS whether each served domain is covered by a Let's Encrypt
 * domain or by a certificate in the PKCS#12 identity. Problems are added to the PropVerification
 * as warnings or errors rather than stopping the check.
 */
package com.zaltenex.server.config;

import com.zaltenex.prop.IDynamicPropertyEditorList;
import com.zaltenex.prop.IPropDesigner;
import com.zaltenex.prop.editor.IPropEditorExtender;
import com.zaltenex.prop.editor.IPropEditorExtenderProvider;
import com.zaltenex.prop.editor.PKCS12IdentityPropEditor;
import com.zaltenex.prop.tooltip.ITooltipPropList;
import com.zaltenex.prop.tooltip.TooltipItem;
import com.galvedor.event.GEvent;
import com.galvedor.prop.Atom;
import com.galvedor.prop.GProp;
import com.galvedor.prop.IntProp;
import com.galvedor.prop.PKCS12IdentityProp;
import com.galvedor.prop.PasswordProp;
import com.galvedor.prop.PropCnr;
import com.galvedor.prop.PropVerification;
import com.galvedor.prop.PropVerificationError;
import com.galvedor.prop.PropVerificationError.Severity;
import com.galvedor.prop.StringProp;
import com.galvedor.server.prop.WebServerPortConfig;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.validator.routines.DomainValidator;
import org.eclipse.jetty.util.ssl.X509;

public class EditorWebServerPortConfig extends WebServerPortConfig implements IDynamicPropertyEditorList, IPropDesigner,
		IPropEditorExtenderProvider<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]>, ITooltipPropList {

	private ServerConfigDesignerProp		designer			= new ServerConfigDesignerProp(this);

	/**
	 * Tooltip rows shared by all instances; the protocol and PKCS#12 rows replace the raw value
	 * with computed text, the latter through EditorLetsEncryptDomain.describeIdentity.
	 */
	private static final List<TooltipItem>	tooltipPropList	= List.of(
			TooltipItem.HEADER_IMAGE_DESCR_TYPE,
			TooltipItem.SEPARATOR,

			TooltipItem.newNormal("Description", Atom.DESCR),
			TooltipItem.SPACER_8PX,
			
			TooltipItem.newNormal("Port", "port"),
			TooltipItem.newNormal("Protocol", "protocol", (cnr, prop, fbValue) -> {
				// Protocol codes match the rest of this class: 0 is HTTP, 1 is HTTPS, and any
				// other value is shown as Unknown.
				switch (((EditorWebServerPortConfig)cnr).getProtocol()) {
					case 0:	return "HTTP";
					case 1:	return "HTTPS";
					default:	return "Unknown";
				}
			}),
			TooltipItem.newNormal("Bind address", "bindAddress"),
			TooltipItem.SPACER_8PX,
			
			TooltipItem.newNormal("Front-end secured", "frontEndSecured"),
			TooltipItem.newNormal("External port", "externalPort"),
			TooltipItem.newNormal("External host name", "externalHostName"),
			TooltipItem.SPACER_8PX,
			
			TooltipItem.newNormal("Domain names", "domainNames"),
			TooltipItem.newNormal("PKCS#12 keystore", "idPKCS12", (cnr, prop, fbValue) -> {
				return EditorLetsEncryptDomain.describeIdentity(prop);
			}),
			TooltipItem.SPACER_8PX,

			TooltipItem.newNormal("Let's Encrypt domains", "letsEncryptDomain"));

	public EditorWebServerPortConfig() {
	}

	public EditorWebServerPortConfig(Atom name) {
		super(name);
	}

	@Override
	public ServerConfigDesignerProp getDesigner() {
		return this.designer;
	}

	@Override
	public EditorWebServerPortConfig clone() {
		EditorWebServerPortConfig result = (EditorWebServerPortConfig)super.clone();

		// we want the cloned version to have an own designer instance
		result.designer = new ServerConfigDesignerProp(result);
		
		return result;
	}

	@Override
	public List<TooltipItem> getTooltipPropertyList() {
		return tooltipPropList;
	};
	
	@Override
	public boolean hasEditedPropertyListChanged(GEvent event) {
		// HTTP and HTTPS ports show different property lists (see EditorWebServerPortConfig0), so
		// only a change to the protocol property makes the editor rebuild its list; other edits
		// keep it.
		return "protocol".equals(event.getEventTarget().getPropName());
	}

	@Override
	public IPropEditorExtender<PKCS12IdentityPropEditor, PKCS12IdentityProp, byte[]> getEditorExtender(PKCS12IdentityPropEditor editor,
			Atom name) {
		// A new extender is created on each call; the editor and name arguments are not used.
		return new ServerIdentityEditorExtender();
	}

	/**
	 * Checks a comma-separated list of domain names held in the named StringProp and adds at most
	 * one WARNING, keyed inv.dns, naming every bad entry; a missing prop or a null or empty value
	 * adds nothing. For example "a.com, a.com" yields one warning saying a.com is specified more
	 * than once.
	 */
	private void verifyDomainNames(PropVerification verification, String extName, String propName, boolean valStrict) {
		StringProp dnp = getProp(propName, StringProp.class);
		if (dnp != null) {
			String leDomainsValue = dnp.getString();
			if (leDomainsValue == null || leDomainsValue.isEmpty()) {
				return;
			}

			// validate each comma-separated domain name, reporting invalid or duplicated ones
			String error = null;
			HashSet<String> domains = new HashSet<>();
			// The flag goes to DomainValidator.getInstance as its allowLocal argument: the
			// domainNames check passes true and so accepts local names such as localhost, while
			// the Let's Encrypt check passes false.
			DomainValidator dv = DomainValidator.getInstance(valStrict);
			for (String serverDomain : leDomainsValue.split(",")) {
				serverDomain = serverDomain.trim();
				
				String domainError;
				if (!dv.isValid(serverDomain)) {
					domainError = "Domain name \"" + serverDomain + "\" is not valid";
				} else if (!domains.add(serverDomain)) {
					domainError = "Domain name \"" + serverDomain + "\" is specified more than once";
				} else {
					domainError = null;
				}

				if (domainError != null) {
					// Messages are joined with ", " so all problems for this list end up in a
					// single error text.
					error = error == null ? domainError : error + ", " + domainError;
				}
			}

			if (error != null) {
				verification.add(new PropVerificationError("inv.dns", Severity.WARNING, extName, dnp, error));
			}
		}		
	}
	
	@Override
	public boolean verify(PropVerification verification) {
		// A failed inherited check ends verification early with false; otherwise this method
		// returns true, whatever was added to the verification.
		if (!super.verify(verification)) {
			return false;
		}

		// A missing port prop is reported against the container by name; an existing one must lie
		// in 1 to 65534, so 0 or 70000 each add a warning.
		IntProp portProp = getProp("port", IntProp.class);
		if (portProp == null) {
			verification.add(new PropVerificationError(this, "port", Severity.WARNING, "Port",
					"Invalid value: missing port value"));
		} else {
			int port;
			if ((port = portProp.getInt()) < 1 || port > 65534) {
				verification.add(new PropVerificationError("port", Severity.WARNING, "Port", portProp,
						"Port value must be 1-65534, but is " + port));
			}
		}

		IntProp externalPortProp = getProp("externalPort", IntProp.class);
		if (externalPortProp != null) {
			int externalPort;
			if ((externalPort = externalPortProp.getInt()) < 1 || externalPort > 65534) {
				verification.add(new PropVerificationError("port", Severity.WARNING, "External port",
						externalPortProp, "External port value must be 1-65534, but is " + externalPort));
			}
		}

		// Compares this port with every sibling port config under the same parent; a sibling
		// matches when the bind addresses are equal (two nulls count as equal via Objects.equals)
		// and the ports are equal. Each match adds its own ERROR, keyed dupPort.1, dupPort.2 and
		// so on so the keys differ; both sides of a duplicate report it when each is verified.
		String bindAddress = getBindAddress();
		int dupIdx = 0;
		PropCnr parent = getParent();
		if (parent != null) {
			for (EditorWebServerPortConfig pc : parent.getProps(EditorWebServerPortConfig.class)) {
				if (pc != this &&
						Objects.equals(bindAddress, pc.getBindAddress()) &&
						getPort() == pc.getPort()) {

					dupIdx++;
					verification.add(new PropVerificationError("dupPort." + dupIdx, Severity.ERROR, "Port", this,
							"Port duplication with Port definition '" + pc.getDescription() + "'"));

				}
			}
		}

		StringProp externalHostNameProp = getProp("externalHostName", StringProp.class);
		if (externalHostNameProp != null) {
			String externalHostName = externalHostNameProp.getString();
			// A null host name is accepted; only a set value is syntax-checked, without allowing
			// local names.
			if (externalHostName != null) {
				if (!DomainValidator.getInstance(false).isValid(externalHostName)) {
					verification.add(new PropVerificationError("inv.extName", Severity.WARNING, "External host name", externalHostNameProp,
							"Invalid external host name"));
				}
			}
		}

		verifyDomainNames(verification, "Domain names", "domainNames", true);

		// Protocol checks run only when the protocol prop exists; 0 needs nothing further, 1 runs
		// the HTTPS checks below, and any other value is reported as invalid.
		int protocol = getProtocol();
		IntProp protocolProp = getProp("protocol", IntProp.class);
		if (protocolProp == null) {
			verification.add(new PropVerificationError(this, "protocol", Severity.WARNING, "Protocol", "Missing value: Protocol"));
		} else {
			switch (protocol) {
				case 0:	// no checks for HTTP
					break;

				case 1:
					verifyDomainNames(verification, "Let's Encrypt domains", "letsEncryptDomain", false);

					// Each Let's Encrypt domain must have its own Let's Encrypt domain entry and
					// must also be listed in domainNames; each name found is removed from
					// domainNames, so after the loop the set holds only names left for the PKCS#12
					// identity to cover.
					Set<String> domainNames = getDomainNamesSet();
					boolean domainNamesIsDefined = false;
					
					String missingLeCertDomains = null;
					String missingDomainNames = null;
					int missingLeCertCount = 0;
					int missingDomainCount = 0;
					for (String leDomain : getLetsEncryptDomainNamesSet()) {
						domainNamesIsDefined = true;
						if (getLetsEncryptDomain(leDomain) == null) {
							missingLeCertDomains = missingLeCertDomains == null ? leDomain : missingLeCertDomains + ", " + leDomain;
							missingLeCertCount++;
						}
						
						if (!domainNames.remove(leDomain)) {
							missingDomainCount++;
							missingDomainNames = missingDomainNames == null ? leDomain : missingDomainNames + ", " + leDomain;
						}
					}
					
					if (missingLeCertDomains != null) {
						String msg = (missingLeCertCount == 1 ? "Let's Encrypt domain must be added: ": "Let's Encrypt domains must be added: ")
								+ missingLeCertDomains;
						
						GProp prop = getProp("letsEncryptDomain");
						if (prop != null)
							verification.add(new PropVerificationError("missing.le", Severity.ERROR, "Let's Encrypt domains", prop, msg));
						else
							verification.add(new PropVerificationError(this, "letsEncryptDomain", Severity.ERROR, "Let's Encrypt domains", msg));
					}
					
					if (missingDomainNames != null) {
						String msg = (missingDomainCount == 1 ? "Let's Encrypt domain name must be added: ": "Let's Encrypt domain names must be added: ")
								+ missingDomainNames;
						
						GProp prop = getProp("domainNames");
						if (prop != null)
							verification.add(new PropVerificationError("missing.le", Severity.ERROR, "Domain names", prop, msg));
						else
							verification.add(new PropVerificationError(this, "domainNames", Severity.ERROR, "Domain names", msg));
					}
					
					// When at least one Let's Encrypt domain exists and together they cover every
					// domain name, no identity is needed; with no Let's Encrypt domains the
					// identity is checked even if domainNames is empty. Example: domainNames
					// {a.com, b.com} and Let's Encrypt {a.com} leave {b.com}, giving the text
					// "identity for domain b.com".
					if (domainNames.isEmpty() && domainNamesIsDefined) {
						break;
					}

					String domainNamesMsg = (domainNames.size() == 1 ? "identity for domain " : "identities for domains ") +
							String.join(", ", domainNames);
					PKCS12IdentityProp identityProp = getProp("idPKCS12", PKCS12IdentityProp.class);
					if (identityProp == null) {
						verification.add(new PropVerificationError(this, "idPKCS12", Severity.WARNING, "PKCS#12 Identity", "Missing value: " + domainNamesMsg));
					} else if (identityProp.getByteArray() == null || identityProp.getByteArray().length == 0) {
						verification.add(new PropVerificationError("idPKCS12", Severity.WARNING, "PKCS#12 Identity", identityProp, "Missing value: " + domainNamesMsg));
					} else {
						PasswordProp idPwdProp = getProp("idPassword", PasswordProp.class);
						// The identity bytes are present, so a password is needed before the
						// keystore can be opened; an absent or empty password is an ERROR and the
						// keystore is not read.
						if (idPwdProp == null || idPwdProp.getString("").isEmpty()) {
							verification.add(new PropVerificationError("idPassword", Severity.ERROR, "PKCS#12 Identity password", identityProp, "Missing Identity password"));
						} else {
							// This default text stays if getKeyStore returns null; a loaded
							// keystore replaces it with null or with a list of domains still
							// uncovered.
							String pkcs12Msg = "Identity cannot be loaded, please redefine it";
							try {
								KeyStore ks = identityProp.getKeyStore(idPwdProp.getString().toCharArray());
								if (ks != null) {
									for (String alias : Collections.list(ks.aliases())) {
										Certificate certificate = ks.getCertificate(alias);
										if (certificate == null || !"X.509".equals(certificate.getType())) {
											continue;	// certificate kind not supported, ignore
										}
										
										X509Certificate x509 = (X509Certificate)certificate;
										if (X509.isCertSign(x509)) {
											continue;	// signing certificate, ignore
										}
										
									    // Jetty's X509 helper exposes the certificate's exact host
									    // names and its wildcard names; each exact host is removed
									    // from the uncovered set.
									    X509 jettyX509 = new X509(alias, x509);
									    for (String host : jettyX509.getHosts()) {
									    	domainNames.remove(host);
									    }

									    for (String wild : jettyX509.getWilds()) {
									    	// The first character of each wildcard entry is
									    	// dropped and every uncovered name ending with the
									    	// rest counts as covered; the iterator's remove is
									    	// used because the set changes while it is walked.
									    	String wildLess = wild.substring(1);
									    	Iterator<String> dni = domainNames.iterator();
									    	while (dni.hasNext()) {
									    		if (dni.next().endsWith(wildLess)) {
									    			dni.remove();
									    		}
									    	}
									    }
								    }
									
									pkcs12Msg = domainNames.isEmpty() ? null :
										domainNames.size() == 1 ?
												"Missing identity for domain " + domainNames.iterator().next() :
												"Missing identities for domains " + String.join(", ", domainNames);
								}
							} catch (Exception e) {
								// Any failure while opening or reading the keystore becomes an
								// ERROR carrying the exception's message.
								pkcs12Msg = "Identity failed to load: " + e.getMessage();
							}

							if (pkcs12Msg != null) {
									verification.add(new PropVerificationError("decodePKCS12", Severity.ERROR, "PKCS#12 Identity", identityProp, pkcs12Msg));
							}
						}
					}
					break;

				default:
					verification.add(new PropVerificationError("protocol", Severity.WARNING, "Protocol", protocolProp, "Invalid value: Protocol"));
					break;
			}
		}

		return true;
	}
}
