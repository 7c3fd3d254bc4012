/*
 * Checks that a new WSDL port is compatible with an old one, throwing IncompatibleWSDLException at
 * the first difference found. The check walks down from the port to its binding, the binding's
 * SOAP extensions and operations, then the port type, its operations, their messages and the
 * message parts. At each level it compares names and counts first, then looks up every old item in
 * the new definition by name and recurses into the pair. All methods are static and share no
 * state, and checkSamePort is the only public entry point.
 */
package org.ow2.orchestra.wsdl;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.wsdl.Binding;
import javax.wsdl.BindingOperation;
import javax.wsdl.Message;
import javax.wsdl.Operation;
import javax.wsdl.Part;
import javax.wsdl.Port;
import javax.wsdl.PortType;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.wsdl.extensions.soap.SOAPBinding;
import javax.wsdl.extensions.soap.SOAPBody;
import javax.wsdl.extensions.soap.SOAPOperation;

import org.ow2.orchestra.facade.exception.IncompatibleWSDLException;

public class WsdlComparator {

  /**
   * Check that two port are the same
   * 
   * @param oldPort
   * @param newPort
   * @throws IncompatibleWSDLException
   */
  public static void checkSamePort(Port oldPort, Port newPort) {
    // Names are compared with nullSafeEquals, so two unnamed ports count as equal, but a name that
    // was set on only one side fails.
    if (!nullSafeEquals(oldPort.getName(), newPort.getName())) {
      throw new IncompatibleWSDLException("Port name changed: was " + oldPort.getName() + ", now is " + newPort.getName());
    }

    // The binding check also covers the port type and messages, so this single call compares the
    // whole interface behind the port.
    checkSameBinding(oldPort.getBinding(), newPort.getBinding());
  }

  /**
   * Order of checks: binding QName, then the binding-level SOAP extension, then operation count,
   * then each operation's binding, and finally the port type.
   */
  @SuppressWarnings("unchecked")
  private static void checkSameBinding(Binding oldBinding, Binding newBinding) {
    if (!nullSafeEquals(oldBinding.getQName(), newBinding.getQName())) {
      throw new IncompatibleWSDLException("Binding name changed: was " + oldBinding.getQName() + ", now is "
          + newBinding.getQName());
    }
    checkSameSOAPBinding(oldBinding, newBinding);

    // The loop below only walks the old operations, so an operation added to the new binding is
    // caught by this count check and not by the lookup.
    if (oldBinding.getBindingOperations().size() != newBinding.getBindingOperations().size()) {
      throw new IncompatibleWSDLException("Binding operation number changed: was " + oldBinding.getBindingOperations().size()
          + ", now is " + newBinding.getBindingOperations().size());
    }
    for (BindingOperation oldBindingOp : (Collection<BindingOperation>) oldBinding.getBindingOperations()) {
      // The lookup key is the old operation's name plus its input and output names, with null
      // passed for a side the old operation lacks.
      BindingOperation newBindingOp = newBinding.getBindingOperation(oldBindingOp.getName(), oldBindingOp.getBindingInput() != null
          ? oldBindingOp.getBindingInput().getName()
          : null, oldBindingOp.getBindingOutput() != null ? oldBindingOp.getBindingOutput().getName() : null);
      if (newBindingOp == null) {
        throw new IncompatibleWSDLException("Binding operation " + oldBindingOp.getName() + " not found.");
      }
      checkSameOperationBinding(oldBindingOp, newBindingOp);
    }

    checkSamePortType(oldBinding.getPortType(), newBinding.getPortType());
  }

  @SuppressWarnings("unchecked")
  private static void checkSameOperationBinding(BindingOperation oldBindingOp, BindingOperation newBindingOp) {
    // Input presence must match on both sides. Example: if the old operation had an input and the
    // new one has none, this throws before the SOAP bodies are read.
    if ((oldBindingOp.getBindingInput() != null && newBindingOp.getBindingInput() == null)
        || (oldBindingOp.getBindingInput() == null && newBindingOp.getBindingInput() != null)) {
      throw new IncompatibleWSDLException("Input binding for operation " + oldBindingOp.getName() + " not found.");
    }
    // Once presence has matched, a non-null old input means the new input is also non-null, so
    // dereferencing it here cannot fail.
    if (oldBindingOp.getBindingInput() != null) {
      checkSameSOAPBody(oldBindingOp.getBindingInput().getExtensibilityElements(), newBindingOp.getBindingInput()
          .getExtensibilityElements());
    }
    if ((oldBindingOp.getBindingOutput() != null && newBindingOp.getBindingOutput() == null)
        || (oldBindingOp.getBindingOutput() == null && newBindingOp.getBindingOutput() != null)) {
      throw new IncompatibleWSDLException("Outut binding for operation " + oldBindingOp.getName() + " not found.");
    }
    if (oldBindingOp.getBindingOutput() != null) {
      checkSameSOAPBody(oldBindingOp.getBindingOutput().getExtensibilityElements(), newBindingOp.getBindingOutput()
          .getExtensibilityElements());
    }
    checkSameSOAPOperation(oldBindingOp, newBindingOp);
  }

  /**
   * If several soap:body elements are present, the last one in the list is the one compared;
   * elements of other types are ignored.
   */
  @SuppressWarnings("unchecked")
  private static void checkSameSOAPBody(List<ExtensibilityElement> oldExtElements, List<ExtensibilityElement> newExtElements) {
    SOAPBody oldSoapBody = null;
    for (ExtensibilityElement oldExtElt : oldExtElements) {
      if (oldExtElt instanceof SOAPBody) {
        oldSoapBody = (SOAPBody) oldExtElt;
      }
    }
    SOAPBody newSoapBody = null;
    for (ExtensibilityElement newExtElt : newExtElements) {
      if (newExtElt instanceof SOAPBody) {
        newSoapBody = (SOAPBody) newExtElt;
      }
    }

    // Fails when exactly one side has a soap:body, or when both have one and any of encoding
    // styles, use, parts or namespace differ. Example: old use "literal" and new use "encoded"
    // throws, while neither side having a body passes.
    if ((oldSoapBody == null && newSoapBody != null) || (oldSoapBody != null && newSoapBody == null) || oldSoapBody != null
        && newSoapBody != null
        && (!nullSafeEquals(oldSoapBody.getEncodingStyles(), newSoapBody.getEncodingStyles())
            || !nullSafeEquals(oldSoapBody.getUse(), newSoapBody.getUse())
            || !nullSafeEquals(oldSoapBody.getParts(), newSoapBody.getParts()) || !nullSafeEquals(oldSoapBody.getNamespaceURI(),
            newSoapBody.getNamespaceURI()))) {
      throw new IncompatibleWSDLException("Soap body changed.");
    }
  }

  /**
   * Same pattern as the body check, applied to the soap:operation element on the binding
   * operation; only style and soapAction URI are compared.
   */
  @SuppressWarnings("unchecked")
  private static void checkSameSOAPOperation(BindingOperation oldBindingOp, BindingOperation newBindingOp) {
    SOAPOperation oldSoapOperation = null;
    for (ExtensibilityElement oldExtElt : (List<ExtensibilityElement>) oldBindingOp.getExtensibilityElements()) {
      if (oldExtElt instanceof SOAPOperation) {
        oldSoapOperation = (SOAPOperation) oldExtElt;
      }
    }
    SOAPOperation newSoapOperation = null;
    for (ExtensibilityElement newExtElt : (List<ExtensibilityElement>) newBindingOp.getExtensibilityElements()) {
      if (newExtElt instanceof SOAPOperation) {
        newSoapOperation = (SOAPOperation) newExtElt;
      }
    }

    // An operation with no soap:operation on either side passes; a style change from "document" to
    // "rpc" throws.
    if ((oldSoapOperation == null && newSoapOperation != null) || (oldSoapOperation != null && newSoapOperation == null)
        || (oldSoapOperation != null && newSoapOperation != null)
        && (!nullSafeEquals(oldSoapOperation.getStyle(), newSoapOperation.getStyle()) || !nullSafeEquals(oldSoapOperation
            .getSoapActionURI(), newSoapOperation.getSoapActionURI()))) {
      throw new IncompatibleWSDLException("Soap operation " + oldBindingOp.getName() + " changed.");
    }
  }

  /**
   * Compares the binding-level soap:binding element; only its style and transport URI are checked,
   * and the last matching element in each list is used.
   */
  @SuppressWarnings("unchecked")
  private static void checkSameSOAPBinding(Binding oldBinding, Binding newBinding) {
    SOAPBinding oldSoapBinding = null;
    for (ExtensibilityElement oldExtElt : (List<ExtensibilityElement>) oldBinding.getExtensibilityElements()) {
      if (oldExtElt instanceof SOAPBinding) {
        oldSoapBinding = (SOAPBinding) oldExtElt;
      }
    }
    SOAPBinding newSoapBinding = null;
    for (ExtensibilityElement newExtElt : (List<ExtensibilityElement>) newBinding.getExtensibilityElements()) {
      if (newExtElt instanceof SOAPBinding) {
        newSoapBinding = (SOAPBinding) newExtElt;
      }
    }

    if ((oldSoapBinding == null && newSoapBinding != null) || (oldSoapBinding != null && newSoapBinding == null)
        || oldSoapBinding != null && newSoapBinding != null
        && (!nullSafeEquals(oldSoapBinding.getStyle(), newSoapBinding.getStyle()) || !nullSafeEquals(oldSoapBinding
            .getTransportURI(), newSoapBinding.getTransportURI()))) {
      throw new IncompatibleWSDLException("Soap binding changed.");
    }
  }

  /**
   * Reached only after every binding operation has matched, so a difference in the port type shows
   * up only if the bindings agree.
   */
  @SuppressWarnings("unchecked")
  private static void checkSamePortType(PortType oldPortType, PortType newPortType) {
    if (!nullSafeEquals(oldPortType.getQName(), newPortType.getQName())) {
      throw new IncompatibleWSDLException("PortType name changed: was " + oldPortType.getQName() + ", now is "
          + newPortType.getQName());
    }
    // As with binding operations, the count check catches operations added to the new port type,
    // since the loop below walks only the old ones.
    if (oldPortType.getOperations().size() != newPortType.getOperations().size()) {
      throw new IncompatibleWSDLException("PortType operation number changed: was " + oldPortType.getOperations().size()
          + ", now is " + newPortType.getOperations().size());
    }
    for (Operation oldOp : (Collection<Operation>) oldPortType.getOperations()) {
      Operation newOp = newPortType.getOperation(oldOp.getName(), oldOp.getInput() != null ? oldOp.getInput().getName() : null,
          oldOp.getOutput() != null ? oldOp.getOutput().getName() : null);
      if (newOp == null) {
        throw new IncompatibleWSDLException("PortType operation " + oldOp.getName() + " not found.");
      }
      checkSameOperation(oldOp, newOp);
    }
  }

  /**
   * Input and output presence must match before messages are compared, so a one-way operation
   * cannot silently gain or lose a reply.
   */
  private static void checkSameOperation(Operation oldOp, Operation newOp) {
    if ((oldOp.getInput() != null && newOp.getInput() == null) || (oldOp.getInput() == null && newOp.getInput() != null)) {
      throw new IncompatibleWSDLException("Input for operation " + oldOp.getName() + " not found.");
    }
    if (oldOp.getInput() != null) {
      checkSameMessage(oldOp.getInput().getMessage(), newOp.getInput().getMessage());
    }
    if ((oldOp.getOutput() != null && newOp.getOutput() == null) || (oldOp.getOutput() == null && newOp.getOutput() != null)) {
      throw new IncompatibleWSDLException("Output for operation " + oldOp.getName() + " not found.");
    }
    if (oldOp.getOutput() != null) {
      checkSameMessage(oldOp.getOutput().getMessage(), newOp.getOutput().getMessage());
    }
  }

  /**
   * Messages must keep the same QName and the same set of part names, and each part must keep both
   * its type name and its element name.
   */
  @SuppressWarnings("unchecked")
  private static void checkSameMessage(Message oldMsg, Message newMsg) {
    if (!nullSafeEquals(oldMsg.getQName(), newMsg.getQName())) {
      throw new IncompatibleWSDLException("Message name changed: was " + oldMsg.getQName() + ", now is " + newMsg.getQName());
    }
    // With equal counts, a successful lookup of every old part name means the new message has no
    // extra parts.
    if (oldMsg.getParts().size() != newMsg.getParts().size()) {
      throw new IncompatibleWSDLException("Message part number changed: was " + oldMsg.getParts().size() + ", now is "
          + newMsg.getParts().size());
    }
    // The raw parts map is treated as keyed by part name, which is what the unchecked suppression
    // on this method allows.
    Set<String> partNames = oldMsg.getParts().keySet();
    for (String partName : partNames) {
      Part oldPart = oldMsg.getPart(partName);
      Part newPart = newMsg.getPart(partName);
      if (newPart == null) {
        throw new IncompatibleWSDLException("Part " + partName + " for message " + oldMsg.getQName() + " not found.");
      }
      if (!nullSafeEquals(oldPart.getTypeName(), newPart.getTypeName())) {
        throw new IncompatibleWSDLException("Part " + partName + " type changed: was " + oldPart.getTypeName() + ", now is "
            + newPart.getTypeName());
      }
      if (!nullSafeEquals(oldPart.getElementName(), newPart.getElementName())) {
        throw new IncompatibleWSDLException("Part " + partName + " element changed: was " + oldPart.getElementName()
            + ", now is " + newPart.getElementName());
      }
    }
  }

  /**
   * Null equals only null; otherwise obj1.equals decides. Example: (null, null) gives true, (null,
   * "a") gives false, and ("a", null) falls through to "a".equals(null), which gives false.
   */
  private static boolean nullSafeEquals(final Object obj1, final Object obj2) {
    if (obj1 == null) {
      return obj2 == null;
    }
    return obj1.equals(obj2);
  }
}
