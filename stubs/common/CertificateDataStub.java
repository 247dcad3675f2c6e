// Stand-in for Play services' internal base class of certificate data (outside code, not served
// under this name): an abstract CertificateData for subclasses to fill in.
package common;

public abstract class CertificateDataStub implements CertificateData {
}
