// Plain stand-in for the Mercado Pago SDK: the data of a new card and its checks.
package com.mercadopago.model;

import android.content.Context;

import java.util.Calendar;

/**
 * A typed-in card. The payment method given to the validate methods is remembered, so the vault
 * knows the brand of the card.
 */
public class CardToken {
    private final String cardNumber;
    private final Integer expirationMonth;
    private final Integer expirationYear;
    private final String securityCode;
    private final String cardholderName;
    private final String identificationType;
    private final String identificationNumber;
    private String paymentMethodId;

    public CardToken(String cardNumber, Integer expirationMonth, Integer expirationYear, String securityCode,
            String cardholderName, String identificationType, String identificationNumber) {
        this.cardNumber = cardNumber;
        this.expirationMonth = expirationMonth;
        this.expirationYear = expirationYear;
        this.securityCode = securityCode;
        this.cardholderName = cardholderName;
        this.identificationType = identificationType;
        this.identificationNumber = identificationNumber;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    /** Digits only, 13 to 19 of them (15 for amex), with a valid Luhn check digit. */
    public void validateCardNumber(Context context, PaymentMethod paymentMethod) throws Exception {
        lembrar(paymentMethod);
        if (cardNumber == null || !cardNumber.matches("[0-9]{13,19}")) {
            throw new Exception("Número do cartão inválido");
        }
        if (isAmex() && cardNumber.length() != 15) {
            throw new Exception("Número do cartão inválido");
        }
        if (!luhn(cardNumber)) {
            throw new Exception("Número do cartão inválido");
        }
    }

    /** Three digits, or four for amex. */
    public void validateSecurityCode(Context context, PaymentMethod paymentMethod) throws Exception {
        lembrar(paymentMethod);
        if (!codigoValido(securityCode, getSecurityCodeLength())) {
            throw new Exception("Código de segurança inválido");
        }
    }

    /** Month 1-12 and not before the current month; a two-digit year means 20YY. */
    public boolean validateExpiryDate() {
        if (expirationMonth == null || expirationYear == null || expirationMonth < 1 || expirationMonth > 12) {
            return false;
        }
        Calendar hoje = Calendar.getInstance();
        int anoAtual = hoje.get(Calendar.YEAR);
        int mesAtual = hoje.get(Calendar.MONTH) + 1;
        int ano = getExpirationYear();
        return ano > anoAtual || (ano == anoAtual && expirationMonth >= mesAtual);
    }

    public boolean validateCardholderName() {
        return cardholderName != null && cardholderName.trim().length() > 0;
    }

    /** CPF has 11 digits and CNPJ 14; dots, dashes, slashes and spaces are ignored. */
    public boolean validateIdentificationNumber(IdentificationType identificationType) {
        if (identificationType == null) {
            return true;
        }
        if (identificationNumber == null) {
            return false;
        }
        String numero = identificationNumber.replaceAll("[.\\-/ ]", "");
        if (!numero.matches("[0-9]+")) {
            return false;
        }
        if ("CPF".equalsIgnoreCase(identificationType.getId())) {
            return numero.length() == 11;
        }
        if ("CNPJ".equalsIgnoreCase(identificationType.getId())) {
            return numero.length() == 14;
        }
        return true;
    }

    String getPaymentMethodId() {
        return paymentMethodId;
    }

    Integer getExpirationMonth() {
        return expirationMonth;
    }

    Integer getExpirationYear() {
        if (expirationYear != null && expirationYear < 100) {
            return expirationYear + 2000;
        }
        return expirationYear;
    }

    int getSecurityCodeLength() {
        return isAmex() ? 4 : 3;
    }

    static boolean codigoValido(String codigo, int tamanho) {
        return codigo != null && codigo.length() == tamanho && codigo.matches("[0-9]+");
    }

    private void lembrar(PaymentMethod paymentMethod) {
        if (paymentMethod != null) {
            paymentMethodId = paymentMethod.getId();
        }
    }

    /** Amex by the chosen brand, or by the 34/37 prefix when no brand was chosen. */
    private boolean isAmex() {
        if (paymentMethodId != null) {
            return "amex".equalsIgnoreCase(paymentMethodId);
        }
        return cardNumber != null && (cardNumber.startsWith("34") || cardNumber.startsWith("37"));
    }

    private static boolean luhn(String numero) {
        int soma = 0;
        boolean dobrar = false;
        for (int i = numero.length() - 1; i >= 0; i--) {
            int d = numero.charAt(i) - '0';
            if (dobrar) {
                d *= 2;
                if (d > 9) {
                    d -= 9;
                }
            }
            soma += d;
            dobrar = !dobrar;
        }
        return soma % 10 == 0;
    }
}
